// Stands in for the host: its phone number utilities.
package net.java.dalvinix.communicator.service.phonenumberutils;

public interface PhoneNumberUtilsService
{
    /**
     * @return the number as the user's region dials it, else in E.164
     */
    String formatNumberToLocalOrE164(String number);
}

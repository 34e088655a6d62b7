// Stands in for the host: its phone number formatting.
package net.java.dalvinix.communicator.service.phonenumberutils;

public interface PhoneNumberUtilsService
{
    /**
     * @return the number in the local form or in E.164 form
     */
    String formatNumberToLocalOrE164(String number);
}

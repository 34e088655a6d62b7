// Stands in for the host: its handling of phone numbers.
package net.java.dalvinix.communicator.service.phonenumberutils;

public interface PhoneNumberUtilsService
{
    /**
     * @return the number in the local form or E.164
     */
    String formatNumberToLocalOrE164(String number);
}

// Stands in for the host: its phone number formatting.
package net.java.dalvinix.communicator.service.phonenumberutils;

public interface PhoneNumberUtilsService
{
    /**
     * @return the number formatted for display, in local or E.164 form
     */
    String formatNumberToLocalOrE164(String number);

    /**
     * @return the dialable digits of an address such as "sip:0123@host"
     */
    String extractPlainDnFromAddress(String address);
}

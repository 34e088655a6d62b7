// Stands in for the host: its phone number utilities, with no numbering plan to format by.
package net.java.dalvinix.communicator.impl.phonenumberutils;

import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;

public class PhoneNumberUtilsServiceImpl implements PhoneNumberUtilsService
{
    /**
     * Without the host's numbering plan, the number is left as it is.
     */
    @Override
    public String formatNumberToLocalOrE164(String number)
    {
        return number;
    }
}

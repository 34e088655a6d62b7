// Stands in for the host: its phone number formatting, without the dialling rules of a region.
package net.java.dalvinix.communicator.impl.phonenumberutils;

import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;

public class PhoneNumberUtilsServiceImpl implements PhoneNumberUtilsService
{
    /**
     * With no region to format for, the number keeps its digits, a leading + and any * or #,
     * and loses its spaces and punctuation.
     */
    @Override
    public String formatNumberToLocalOrE164(String number)
    {
        return number.replaceAll("(?!^\\+)[^0-9*#]", "");
    }
}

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

    /**
     * @return the address without its scheme ("sip:", "tel:") and domain, and with only what is
     *     dialled
     */
    @Override
    public String extractPlainDnFromAddress(String address)
    {
        String dn = address.replaceFirst("^[a-zA-Z]+:", "");
        int at = dn.indexOf('@');
        if (at >= 0)
        {
            dn = dn.substring(0, at);
        }
        return dn.replaceAll("[^0-9+*#]", "");
    }
}

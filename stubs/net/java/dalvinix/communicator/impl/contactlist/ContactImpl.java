// Stands in for the host: an IM contact of a saved contact, on no account that is signed in.
package net.java.dalvinix.communicator.impl.contactlist;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.jabberconstants.JabberStatusEnum;

public class ContactImpl implements Contact
{
    private final String mAddress;

    public ContactImpl(String address)
    {
        mAddress = address;
    }

    @Override
    public String getAddress()
    {
        return mAddress;
    }

    /**
     * @return true: the contact was saved to the contact list
     */
    @Override
    public boolean isPersistent()
    {
        return true;
    }

    /**
     * @return null: no IM account is signed in here
     */
    @Override
    public ProtocolProviderService getProtocolProvider()
    {
        return null;
    }

    /**
     * @return offline: with no IM server, nothing says otherwise
     */
    @Override
    public PresenceStatus getPresenceStatus()
    {
        return new PresenceStatus(1, JabberStatusEnum.OFFLINE);
    }

    @Override
    public String toString()
    {
        return "Contact " + mAddress;
    }
}

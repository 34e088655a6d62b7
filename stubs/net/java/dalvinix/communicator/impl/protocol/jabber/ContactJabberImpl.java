// Stands in for the host: a Jabber contact.
package net.java.dalvinix.communicator.impl.protocol.jabber;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

public class ContactJabberImpl implements Contact
{
    private final String mAddress;

    private final boolean mPersistent;

    public ContactJabberImpl(String address, boolean persistent)
    {
        mAddress = address;
        mPersistent = persistent;
    }

    @Override
    public String getAddress()
    {
        return mAddress;
    }

    @Override
    public boolean isPersistent()
    {
        return mPersistent;
    }

    /**
     * @return null: the contact is not tied to a signed-in account here
     */
    @Override
    public ProtocolProviderService getProtocolProvider()
    {
        return null;
    }

    /**
     * @return null: with no IM server, its presence is not known
     */
    @Override
    public PresenceStatus getPresenceStatus()
    {
        return null;
    }
}

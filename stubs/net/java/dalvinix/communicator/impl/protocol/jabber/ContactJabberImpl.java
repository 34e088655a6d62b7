// Stands in for the host: a Jabber contact.
package net.java.dalvinix.communicator.impl.protocol.jabber;

import net.java.dalvinix.communicator.service.protocol.Contact;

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
}

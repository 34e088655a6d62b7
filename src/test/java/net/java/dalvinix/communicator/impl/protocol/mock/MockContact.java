/*
 * A fixed test contact: it returns the address and provider it was built with, always claims to be
 * persistent, and has no presence status object.
 */
package net.java.dalvinix.communicator.impl.protocol.mock;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

/**
 * A contact of a test's protocol provider: an address, offline.
 */
public class MockContact implements Contact
{
    private final String mAddress;

    private final ProtocolProviderService mProvider;

    public MockContact(String address, ProtocolProviderService provider)
    {
        mAddress = address;
        mProvider = provider;
    }

    @Override
    public String getAddress()
    {
        return mAddress;
    }

    @Override
    public boolean isPersistent()
    {
        return true;
    }

    @Override
    public ProtocolProviderService getProtocolProvider()
    {
        return mProvider;
    }

    @Override
    public PresenceStatus getPresenceStatus()
    {
        // Callers that read presence from this contact get null, not a PresenceStatus they could
        // query.
        return null;
    }
}

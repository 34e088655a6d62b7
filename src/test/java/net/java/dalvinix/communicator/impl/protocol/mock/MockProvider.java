/*
 * A protocol provider for tests that always reports itself registered under the protocol name
 * Mock. It has no account ID and no operation sets, and it ignores registration listeners, so no
 * state change is ever announced.
 */
package net.java.dalvinix.communicator.impl.protocol.mock;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.OperationSet;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;

/**
 * A protocol provider with no operation sets, for tests.
 */
public class MockProvider implements ProtocolProviderService
{
    @Override
    public String getProtocolName()
    {
        return "Mock";
    }

    @Override
    public <T extends OperationSet> T getOperationSet(Class<T> opsetClass)
    {
        // Null for every requested class, OperationSetMultiUserChat included, so a
        // MockMultiUserChat cannot be reached through its provider.
        return null;
    }

    @Override
    public AccountID getAccountID()
    {
        return null;
    }

    @Override
    public RegistrationState getRegistrationState()
    {
        return RegistrationState.REGISTERED;
    }

    @Override
    public boolean isRegistered()
    {
        return true;
    }

    @Override
    public void addRegistrationStateChangeListener(RegistrationStateChangeListener listener)
    {
    }

    @Override
    public void removeRegistrationStateChangeListener(RegistrationStateChangeListener listener)
    {
    }
}

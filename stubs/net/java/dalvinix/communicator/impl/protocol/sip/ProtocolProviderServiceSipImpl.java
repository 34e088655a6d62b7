// Stands in for the host: the SIP account's protocol provider; it never reaches a SIP server.
package net.java.dalvinix.communicator.impl.protocol.sip;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.OperationSet;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;

/**
 * Reports a fixed REGISTERED state and ignores registration listeners, so no state change is ever
 * reported; only a request for exactly OperationSetBasicTelephony.class gets its one in-memory
 * telephony set, and any other class gives null.
 */
public class ProtocolProviderServiceSipImpl implements ProtocolProviderService
{
    private final AccountID mAccountID;

    private final OperationSetBasicTelephonySipImpl mTelephony =
        new OperationSetBasicTelephonySipImpl();

    public ProtocolProviderServiceSipImpl(AccountID accountID)
    {
        mAccountID = accountID;
    }

    @Override
    public String getProtocolName()
    {
        return "SIP";
    }

    @Override
    public AccountID getAccountID()
    {
        return mAccountID;
    }

    @Override
    public RegistrationState getRegistrationState()
    {
        return RegistrationState.REGISTERED;
    }

    @Override
    public boolean isRegistered()
    {
        return getRegistrationState() == RegistrationState.REGISTERED;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends OperationSet> T getOperationSet(Class<T> opsetClass)
    {
        return opsetClass == OperationSetBasicTelephony.class ? (T) mTelephony : null;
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

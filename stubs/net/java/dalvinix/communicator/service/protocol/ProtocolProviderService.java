// Stands in for the host: a protocol provider (an account on a SIP or Jabber server).
package net.java.dalvinix.communicator.service.protocol;

import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;

public interface ProtocolProviderService
{
    /**
     * @return the protocol's name: "SIP" or "Jabber"
     */
    String getProtocolName();

    AccountID getAccountID();

    RegistrationState getRegistrationState();

    /**
     * @return the provider's operation set of the class, or null if it has none
     */
    <T extends OperationSet> T getOperationSet(Class<T> opsetClass);

    void addRegistrationStateChangeListener(RegistrationStateChangeListener listener);

    void removeRegistrationStateChangeListener(RegistrationStateChangeListener listener);

    /**
     * @return whether the account is signed in
     */
    boolean isRegistered();
}

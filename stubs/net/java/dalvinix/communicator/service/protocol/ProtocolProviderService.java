// Stands in for the host: a protocol provider (an account on a SIP or Jabber server).
package net.java.dalvinix.communicator.service.protocol;

import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;

public interface ProtocolProviderService
{
    /**
     * @return the protocol's name: "SIP" or "Jabber"
     */
    String getProtocolName();

    void addRegistrationStateChangeListener(RegistrationStateChangeListener listener);

    void removeRegistrationStateChangeListener(RegistrationStateChangeListener listener);

    /**
     * @return the provider's operation set of that class, or null if it has none
     */
    <T> T getOperationSet(Class<T> opsetClass);

    AccountID getAccountID();
}

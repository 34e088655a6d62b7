// Stands in for the host: a listener for the registration state of a protocol provider.
package net.java.dalvinix.communicator.service.protocol.event;

public interface RegistrationStateChangeListener
{
    void registrationStateChanged(RegistrationStateChangeEvent evt);
}

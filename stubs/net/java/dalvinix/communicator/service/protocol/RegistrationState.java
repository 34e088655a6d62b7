// Stands in for the host: the registration state of a protocol provider.
package net.java.dalvinix.communicator.service.protocol;

public enum RegistrationState
{
    REGISTERED
}

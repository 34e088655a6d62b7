// Stands in for the host: the errors an SSO sign-in can report.
package net.java.dalvinix.communicator.service.provisioning;

public enum SsoError
{
    AUTH_ERROR,
    NETWORK_ERROR
}

// Stands in for the host: where the client stands against the latest version.
package net.java.dalvinix.communicator.service.update;

public enum UpdateState
{
    UP_TO_DATE,
    UPDATE_OPTIONAL,
    UPDATE_FORCED,
    ERROR_FORCED,
    ERROR_OPTIONAL
}

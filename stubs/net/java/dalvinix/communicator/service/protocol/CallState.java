// Stands in for the host: the states of a call.
package net.java.dalvinix.communicator.service.protocol;

public enum CallState
{
    CALL_INITIALIZATION,
    CALL_IN_PROGRESS,
    CALL_ENDED
}

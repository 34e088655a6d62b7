// Stands in for the host: the user's global presence status, over all accounts.
package net.java.dalvinix.communicator.service.protocol.globalstatus;

public enum GlobalStatusEnum
{
    ONLINE,
    FREE_FOR_CHAT,
    AWAY,
    BUSY,
    DO_NOT_DISTURB,
    IN_A_MEETING,
    ON_THE_PHONE,
    OFFLINE,
    UNKNOWN
}

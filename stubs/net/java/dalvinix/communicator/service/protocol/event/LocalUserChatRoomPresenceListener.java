// Stands in for the host: a listener for the user joining and leaving chat rooms.
package net.java.dalvinix.communicator.service.protocol.event;

public interface LocalUserChatRoomPresenceListener
{
    void localUserPresenceChanged(LocalUserChatRoomPresenceChangeEvent evt);
}

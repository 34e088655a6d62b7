// Stands in for the host: a listener for new chat rooms.
package net.java.dalvinix.communicator.service.protocol.event;

public interface ChatRoomCreatedListener
{
    void chatRoomCreated(ChatRoomCreatedEvent evt);
}

// Stands in for the host: a listener for the messages of a chat room.
package net.java.dalvinix.communicator.service.protocol.event;

public interface ChatRoomMessageListener
{
    void messageReceived(ChatRoomMessageReceivedEvent evt);

    void messageDelivered(ChatRoomMessageDeliveredEvent evt);

    void messageDeliveryFailed(ChatRoomMessageDeliveryFailedEvent evt);
}

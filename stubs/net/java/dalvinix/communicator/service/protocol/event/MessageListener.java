// Stands in for the host: a listener for one to one messages.
package net.java.dalvinix.communicator.service.protocol.event;

public interface MessageListener
{
    void messageReceived(MessageReceivedEvent evt);

    void messageDelivered(MessageDeliveredEvent evt);

    void messageDeliveryFailed(MessageDeliveryFailedEvent evt);
}

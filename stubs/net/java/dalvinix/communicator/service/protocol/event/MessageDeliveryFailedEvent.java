// Stands in for the host: the report that a one to one message was not delivered.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.ImMessage;

public class MessageDeliveryFailedEvent extends MessageFailedEvent
{
    private static final long serialVersionUID = 1L;

    public MessageDeliveryFailedEvent(ImMessage message, String peerIdentifier,
                                      String userAddress, Date timestamp, int eventType)
    {
        super(message, peerIdentifier, userAddress, timestamp, eventType);
    }
}

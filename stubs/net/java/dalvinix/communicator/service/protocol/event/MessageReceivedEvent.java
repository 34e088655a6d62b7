// Stands in for the host: a one to one message or SMS the user received.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ImMessage;

public class MessageReceivedEvent extends OneToOneMessageEvent
{
    private static final long serialVersionUID = 1L;

    public MessageReceivedEvent(ImMessage message, Contact from, Date timestamp)
    {
        this(message, from, null, timestamp, CHAT_MESSAGE);
    }

    /**
     * @param smsNumber the number an SMS came from, or null for a chat message
     */
    public MessageReceivedEvent(ImMessage message, Contact from, String smsNumber,
                                Date timestamp, int eventType)
    {
        super(message, from, smsNumber, timestamp, eventType, false);
    }

    @Override
    public String getContactAddress()
    {
        return getPeerIdentifier();
    }

    @Override
    public String getMessageType()
    {
        return getEventType() == SMS_MESSAGE ? "IncomingSMS" : "IncomingMessage";
    }
}

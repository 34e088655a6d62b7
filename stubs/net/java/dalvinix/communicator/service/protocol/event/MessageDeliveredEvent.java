// Stands in for the host: a one to one message or SMS the user sent, delivered.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ImMessage;

public class MessageDeliveredEvent extends OneToOneMessageEvent
{
    private static final long serialVersionUID = 1L;

    private final String mUserAddress;

    public MessageDeliveredEvent(ImMessage message, Contact to, Date timestamp)
    {
        this(message, to, null, null, timestamp, CHAT_MESSAGE);
    }

    /**
     * @param smsNumber the number an SMS went to, or null for a chat message
     * @param userAddress the user's own address, the author
     */
    public MessageDeliveredEvent(ImMessage message, Contact to, String smsNumber,
                                 String userAddress, Date timestamp, int eventType)
    {
        super(message, to, smsNumber, timestamp, eventType, true);
        mUserAddress = userAddress;
    }

    @Override
    public String getContactAddress()
    {
        return mUserAddress;
    }

    @Override
    public String getMessageType()
    {
        return "OutgoingMessage";
    }
}

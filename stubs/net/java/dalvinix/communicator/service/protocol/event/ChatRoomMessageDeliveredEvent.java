// Stands in for the host: a group chat message the user sent, delivered.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ImMessage;

public class ChatRoomMessageDeliveredEvent extends ChatRoomMessageEvent
{
    private static final long serialVersionUID = 1L;

    private final String mUserAddress;

    public ChatRoomMessageDeliveredEvent(ImMessage message, ChatRoom chatRoom,
                                         String peerIdentifier, String subject, Date timestamp,
                                         boolean isClosed, int eventType)
    {
        this(message, chatRoom, peerIdentifier, subject, timestamp, isClosed, eventType, null);
    }

    /**
     * @param userAddress the user's own address, the author
     */
    public ChatRoomMessageDeliveredEvent(ImMessage message, ChatRoom chatRoom,
                                         String peerIdentifier, String subject, Date timestamp,
                                         boolean isClosed, int eventType, String userAddress)
    {
        super(message, chatRoom, peerIdentifier, subject, timestamp, true, isClosed, eventType);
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

// Stands in for the host: a group chat message or status the user received.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.ImMessage;

public class ChatRoomMessageReceivedEvent extends ChatRoomMessageEvent
{
    private static final long serialVersionUID = 1L;

    private final ChatRoomMember mFrom;

    public ChatRoomMessageReceivedEvent(ImMessage message, ChatRoom chatRoom,
                                        String peerIdentifier, String subject,
                                        ChatRoomMember from, Date timestamp, boolean isRead,
                                        boolean isClosed, int eventType)
    {
        super(message, chatRoom, peerIdentifier, subject, timestamp, isRead, isClosed, eventType);
        mFrom = from;
    }

    @Override
    public String getContactAddress()
    {
        return mFrom.getContactAddressAsString();
    }

    @Override
    public String getMessageType()
    {
        return getEventType() == STATUS_MESSAGE ? "IncomingStatus" : "IncomingMessage";
    }
}

// Stands in for the host: the report that a group chat message was not delivered.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.ImMessage;

public class ChatRoomMessageDeliveryFailedEvent extends ChatRoomMessageEvent
{
    private static final long serialVersionUID = 1L;

    private final ChatRoomMember mMember;

    private final String mReason;

    public ChatRoomMessageDeliveryFailedEvent(ImMessage message, ChatRoom chatRoom,
                                              ChatRoomMember member, int errorCode,
                                              String reason, Date timestamp)
    {
        // The conversation is closed if the user is no longer in the room.
        super(message, chatRoom, null, null, timestamp, true, !chatRoom.isJoined(), GROUP_MESSAGE);
        mMember = member;
        mReason = reason;
    }

    @Override
    public String getPeerIdentifier()
    {
        return getChatRoom().getIdentifier();
    }

    @Override
    public String getContactAddress()
    {
        return mMember.getContactAddressAsString();
    }

    @Override
    public String getMessageType()
    {
        return "OutgoingMessage";
    }

    @Override
    public boolean isFailed()
    {
        return true;
    }

    public String getReason()
    {
        return mReason;
    }
}

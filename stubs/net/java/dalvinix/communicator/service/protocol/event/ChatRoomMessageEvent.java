// Stands in for the host: a message event of a group chat room.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ImMessage;

public abstract class ChatRoomMessageEvent extends MessageEvent
{
    private static final long serialVersionUID = 1L;

    private final ChatRoom mChatRoom;

    private final String mPeerIdentifier;

    private final String mSubject;

    private final boolean mClosed;

    /**
     * @param chatRoom the room, or null where history no longer has it
     * @param peerIdentifier the room's identifier
     * @param isClosed whether the user had left the room
     */
    public ChatRoomMessageEvent(ImMessage message, ChatRoom chatRoom, String peerIdentifier,
                                String subject, Date timestamp, boolean isRead,
                                boolean isClosed, int eventType)
    {
        super(message, timestamp, eventType, isRead);
        mChatRoom = chatRoom;
        mPeerIdentifier = peerIdentifier;
        mSubject = subject;
        mClosed = isClosed;
    }

    public ChatRoom getChatRoom()
    {
        return mChatRoom;
    }

    @Override
    public String getPeerIdentifier()
    {
        return mPeerIdentifier;
    }

    @Override
    public String getSubject()
    {
        return mSubject;
    }

    @Override
    public boolean isConversationClosed()
    {
        return mClosed;
    }
}

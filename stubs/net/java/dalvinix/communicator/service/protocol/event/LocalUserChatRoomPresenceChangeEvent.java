// Stands in for the host: the user joined or left a chat room.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;

public class LocalUserChatRoomPresenceChangeEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    public static final String LOCAL_USER_JOINED = "LocalUserJoined";

    public static final String LOCAL_USER_LEFT = "LocalUserLeft";

    private final String mEventType;

    public LocalUserChatRoomPresenceChangeEvent(ChatRoom chatRoom, String eventType)
    {
        super(chatRoom);
        mEventType = eventType;
    }

    public ChatRoom getChatRoom()
    {
        return (ChatRoom) getSource();
    }

    /**
     * @return LOCAL_USER_JOINED or LOCAL_USER_LEFT
     */
    public String getEventType()
    {
        return mEventType;
    }
}

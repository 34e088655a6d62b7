// Stands in for the host: a property of a chat room (its subject) changed.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;

public class ChatRoomPropertyChangeEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    public static final String CHAT_ROOM_SUBJECT = "ChatRoomSubject";

    private final String mPropertyName;

    private final Object mOldValue;

    private final Object mNewValue;

    public ChatRoomPropertyChangeEvent(ChatRoom chatRoom, String propertyName,
                                       Object oldValue, Object newValue)
    {
        super(chatRoom);
        mPropertyName = propertyName;
        mOldValue = oldValue;
        mNewValue = newValue;
    }

    public ChatRoom getSourceChatRoom()
    {
        return (ChatRoom) getSource();
    }

    public String getPropertyName()
    {
        return mPropertyName;
    }

    public Object getOldValue()
    {
        return mOldValue;
    }

    public Object getNewValue()
    {
        return mNewValue;
    }
}

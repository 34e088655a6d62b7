// Stands in for the host: a chat room was created.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;

public class ChatRoomCreatedEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    public ChatRoomCreatedEvent(ChatRoom chatRoom)
    {
        super(chatRoom);
    }

    public ChatRoom getChatRoom()
    {
        return (ChatRoom) getSource();
    }
}

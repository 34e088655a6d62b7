// Stands in for the host: a provider's group chat operations.
package net.java.dalvinix.communicator.service.protocol;

import java.util.List;

import net.java.dalvinix.communicator.service.protocol.event.ChatRoomCreatedListener;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceListener;

public interface OperationSetMultiUserChat extends OperationSet
{
    /**
     * @param members the addresses of the members invited to the room
     */
    ChatRoom createChatRoom(String roomName, List<String> members)
        throws OperationFailedException, OperationNotSupportedException;

    /**
     * @return the room with that identifier, or null
     */
    ChatRoom findRoom(String roomName)
        throws OperationFailedException, OperationNotSupportedException;

    List<ChatRoom> getCurrentlyJoinedChatRooms();

    void addPresenceListener(LocalUserChatRoomPresenceListener listener);

    void removePresenceListener(LocalUserChatRoomPresenceListener listener);

    void addChatRoomCreatedListener(ChatRoomCreatedListener listener);

    void removeChatRoomCreatedListener(ChatRoomCreatedListener listener);
}

// Stands in for the host: Jabber group chats, kept in memory.
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.OperationSetMultiUserChat;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomCreatedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomCreatedListener;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceListener;

public class OperationSetMultiUserChatJabberImpl implements OperationSetMultiUserChat
{
    private final AccountID mAccountID;

    private final Map<String, ChatRoom> mRooms = new ConcurrentHashMap<>();

    private final List<LocalUserChatRoomPresenceListener> mPresenceListeners =
        new CopyOnWriteArrayList<>();

    private final List<ChatRoomCreatedListener> mCreatedListeners = new CopyOnWriteArrayList<>();

    public OperationSetMultiUserChatJabberImpl(AccountID accountID)
    {
        mAccountID = accountID;
    }

    @Override
    public ChatRoom createChatRoom(String roomName, List<String> members)
    {
        ChatRoom room =
            new ChatRoomJabberImpl(this, roomName, mAccountID.getAccountAddress(), members);
        mRooms.put(roomName, room);
        ChatRoomCreatedEvent event = new ChatRoomCreatedEvent(room);
        for (ChatRoomCreatedListener listener : mCreatedListeners)
        {
            listener.chatRoomCreated(event);
        }
        return room;
    }

    @Override
    public ChatRoom findRoom(String roomName)
    {
        return mRooms.get(roomName);
    }

    @Override
    public List<ChatRoom> getCurrentlyJoinedChatRooms()
    {
        List<ChatRoom> joined = new ArrayList<>();
        for (ChatRoom room : mRooms.values())
        {
            if (room.isJoined())
            {
                joined.add(room);
            }
        }
        return joined;
    }

    @Override
    public void addPresenceListener(LocalUserChatRoomPresenceListener listener)
    {
        mPresenceListeners.add(listener);
    }

    @Override
    public void removePresenceListener(LocalUserChatRoomPresenceListener listener)
    {
        mPresenceListeners.remove(listener);
    }

    @Override
    public void addChatRoomCreatedListener(ChatRoomCreatedListener listener)
    {
        mCreatedListeners.add(listener);
    }

    @Override
    public void removeChatRoomCreatedListener(ChatRoomCreatedListener listener)
    {
        mCreatedListeners.remove(listener);
    }

    void firePresenceChange(ChatRoom room, String eventType)
    {
        LocalUserChatRoomPresenceChangeEvent event =
            new LocalUserChatRoomPresenceChangeEvent(room, eventType);
        for (LocalUserChatRoomPresenceListener listener : mPresenceListeners)
        {
            listener.localUserPresenceChanged(event);
        }
    }
}

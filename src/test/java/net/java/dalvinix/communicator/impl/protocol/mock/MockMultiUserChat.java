/*
 * Group chat operations for tests that keep created rooms in an in-memory list. createChatRoom
 * builds a MockChatRoom that shares this object's provider, findRoom scans the list by identifier,
 * and the joined list filters it on isJoined. Listener calls are ignored, so no presence or
 * room-created events are ever raised.
 */
package net.java.dalvinix.communicator.impl.protocol.mock;

import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.OperationSetMultiUserChat;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomCreatedListener;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceListener;

/**
 * Group chat operations that keep their rooms in a list, for tests.
 */
public class MockMultiUserChat implements OperationSetMultiUserChat
{
    /**
     * Holds rooms in creation order, and nothing here removes from it.
     */
    private final List<ChatRoom> mRooms = new ArrayList<>();

    private final MockProvider mProvider;

    public MockMultiUserChat(MockProvider provider)
    {
        mProvider = provider;
    }

    @Override
    public ChatRoom createChatRoom(String roomName, List<String> members)
    {
        // The member list is ignored. Creating two rooms with one name adds both, and findRoom
        // then returns the first.
        ChatRoom room = new MockChatRoom(mProvider, this, roomName);
        mRooms.add(room);
        return room;
    }

    @Override
    public ChatRoom findRoom(String roomName)
    {
        for (ChatRoom room : mRooms)
        {
            // equals is called on the stored identifier, so a null roomName simply finds nothing.
            // A room created with a null name would throw NullPointerException here.
            if (room.getIdentifier().equals(roomName))
            {
                return room;
            }
        }
        return null;
    }

    @Override
    public List<ChatRoom> getCurrentlyJoinedChatRooms()
    {
        // A fresh list on each call, so it is a snapshot: rooms joined afterwards do not appear in
        // a list already returned.
        List<ChatRoom> joined = new ArrayList<>();
        for (ChatRoom room : mRooms)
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
    }

    @Override
    public void removePresenceListener(LocalUserChatRoomPresenceListener listener)
    {
    }

    @Override
    public void addChatRoomCreatedListener(ChatRoomCreatedListener listener)
    {
    }

    @Override
    public void removeChatRoomCreatedListener(ChatRoomCreatedListener listener)
    {
    }
}

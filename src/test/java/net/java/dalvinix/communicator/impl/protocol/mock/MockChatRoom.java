/*
 * A chat room for tests that only remembers its identifier, a subject and two flags. The joined
 * flag is set by join and never cleared, and the muted flag is flipped by toggleMute. The room
 * reports no members, drops sent messages and ignores listeners, so it never raises an event.
 * MockMultiUserChat creates these rooms and reads isJoined to build its joined list.
 */
package net.java.dalvinix.communicator.impl.protocol.mock;

import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.ImMessage;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageListener;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomPropertyChangeListener;

/**
 * A chat room with no members or messages, for tests.
 */
public class MockChatRoom implements ChatRoom
{
    private final MockProvider mProvider;

    private final MockMultiUserChat mMultiUserChat;

    private final String mIdentifier;

    /**
     * Nothing in this class assigns it, so getSubject returns null.
     */
    private String mSubject;

    /**
     * Starts false, and nothing here sets it back, so a room that has joined stays in its
     * MockMultiUserChat's joined list for good.
     */
    private boolean mJoined;

    private boolean mMuted;

    public MockChatRoom(MockProvider provider, MockMultiUserChat multiUserChat, String identifier)
    {
        mProvider = provider;
        mMultiUserChat = multiUserChat;
        mIdentifier = identifier;
    }

    public MockProvider getParentProvider()
    {
        return mProvider;
    }

    @Override
    public String getIdentifier()
    {
        return mIdentifier;
    }

    @Override
    public String getSubject()
    {
        return mSubject;
    }

    @Override
    public boolean isJoined()
    {
        return mJoined;
    }

    @Override
    public void join()
    {
        mJoined = true;
    }

    @Override
    public boolean isMuted()
    {
        return mMuted;
    }

    @Override
    public void toggleMute()
    {
        mMuted = !mMuted;
    }

    @Override
    public List<ChatRoomMember> getMembers()
    {
        // A new empty list on each call, so a caller that adds to it changes nothing in the room.
        return new ArrayList<>();
    }

    @Override
    public void sendMessage(ImMessage message, boolean isResend)
    {
    }

    @Override
    public void addMessageListener(ChatRoomMessageListener listener)
    {
    }

    @Override
    public void removeMessageListener(ChatRoomMessageListener listener)
    {
    }

    @Override
    public void addPropertyChangeListener(ChatRoomPropertyChangeListener listener)
    {
    }
}

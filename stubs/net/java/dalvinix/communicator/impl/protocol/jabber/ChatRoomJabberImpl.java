// Stands in for the host: a Jabber chat room; a message sent is reported delivered, and a join
// answered with its status message (no server).
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.ImMessage;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageListener;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageReceivedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomPropertyChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomPropertyChangeListener;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageEvent;

public class ChatRoomJabberImpl implements ChatRoom
{
    private final OperationSetMultiUserChatJabberImpl mOpSet;

    private final String mIdentifier;

    private final String mUserAddress;

    private final List<ChatRoomMember> mMembers = new CopyOnWriteArrayList<>();

    private final CopyOnWriteArrayList<ChatRoomMessageListener> mMessageListeners =
        new CopyOnWriteArrayList<>();

    private final List<ChatRoomPropertyChangeListener> mPropertyListeners =
        new CopyOnWriteArrayList<>();

    private volatile String mSubject = "";

    private volatile boolean mJoined;

    private volatile boolean mMuted;

    public ChatRoomJabberImpl(OperationSetMultiUserChatJabberImpl opSet, String identifier,
                              String userAddress, List<String> members)
    {
        mOpSet = opSet;
        mIdentifier = identifier;
        mUserAddress = userAddress;
        mMembers.add(new ChatRoomMemberJabberImpl(userAddress));
        for (String member : members)
        {
            mMembers.add(new ChatRoomMemberJabberImpl(member));
        }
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

    public void setSubject(String subject)
    {
        String oldSubject = mSubject;
        mSubject = subject;
        ChatRoomPropertyChangeEvent event = new ChatRoomPropertyChangeEvent(
            this, ChatRoomPropertyChangeEvent.CHAT_ROOM_SUBJECT, oldSubject, subject);
        for (ChatRoomPropertyChangeListener listener : mPropertyListeners)
        {
            listener.chatRoomPropertyChanged(event);
        }
    }

    @Override
    public boolean isJoined()
    {
        return mJoined;
    }

    /**
     * The room answers the join with its status message that the user joined, which reaches the
     * message listeners before the presence change.
     */
    @Override
    public void join()
    {
        mJoined = true;
        ImMessage status = new ImMessageJabberImpl(
            JabberActivator.GroupMembershipAction.joined + "," + mUserAddress);
        ChatRoomMessageReceivedEvent event = new ChatRoomMessageReceivedEvent(status, this,
            mIdentifier, mSubject, new ChatRoomMemberJabberImpl(mUserAddress), new Date(), true,
            false, MessageEvent.STATUS_MESSAGE);
        for (ChatRoomMessageListener listener : mMessageListeners)
        {
            listener.messageReceived(event);
        }
        mOpSet.firePresenceChange(this, LocalUserChatRoomPresenceChangeEvent.LOCAL_USER_JOINED);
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
        return new ArrayList<>(mMembers);
    }

    @Override
    public void sendMessage(ImMessage message, boolean isResend)
    {
        ChatRoomMessageDeliveredEvent event = new ChatRoomMessageDeliveredEvent(message, this,
            mIdentifier, mSubject, new Date(), false, MessageEvent.GROUP_MESSAGE, mUserAddress);
        for (ChatRoomMessageListener listener : mMessageListeners)
        {
            listener.messageDelivered(event);
        }
    }

    @Override
    public void addMessageListener(ChatRoomMessageListener listener)
    {
        mMessageListeners.addIfAbsent(listener);
    }

    @Override
    public void removeMessageListener(ChatRoomMessageListener listener)
    {
        mMessageListeners.remove(listener);
    }

    @Override
    public void addPropertyChangeListener(ChatRoomPropertyChangeListener listener)
    {
        mPropertyListeners.add(listener);
    }
}

// Stands in for the host: its message history, kept in memory, recording what the IM provider reports.
package net.java.dalvinix.communicator.impl.msghistory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetMultiUserChat;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveryFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageListener;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageReceivedEvent;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceListener;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveryFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageListener;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;

public class MessageHistoryServiceImpl implements MessageHistoryService,
                                                  MessageListener,
                                                  ChatRoomMessageListener,
                                                  LocalUserChatRoomPresenceListener
{
    /**
     * The messages of each thread (peer address, SMS number or room id), oldest first.
     */
    private final Map<String, List<MessageEvent>> mThreads = new LinkedHashMap<>();

    private final Map<String, Set<String>> mRoomParticipants = new LinkedHashMap<>();

    /**
     * Records the messages the provider sends and receives, as the host's history does, those of
     * a room from its creation.
     */
    public void addProvider(ProtocolProviderService provider)
    {
        provider.getOperationSet(OperationSetBasicInstantMessaging.class).addMessageListener(this);
        OperationSetMultiUserChat multiUserChat =
            provider.getOperationSet(OperationSetMultiUserChat.class);
        multiUserChat.addPresenceListener(this);
        multiUserChat.addChatRoomCreatedListener(evt -> evt.getChatRoom().addMessageListener(this));
    }

    private synchronized void record(MessageEvent event)
    {
        mThreads.computeIfAbsent(event.getPeerIdentifier(), t -> new ArrayList<>()).add(event);
    }

    @Override
    public synchronized List<MessageEvent> findLastForThread(String threadID, int count)
    {
        List<MessageEvent> thread = mThreads.getOrDefault(threadID, new ArrayList<>());
        return new ArrayList<>(thread.subList(Math.max(0, thread.size() - count), thread.size()));
    }

    @Override
    public synchronized List<List<MessageEvent>> findLastForAllThreads(int count)
    {
        List<List<MessageEvent>> threads = new ArrayList<>();
        for (String threadID : mThreads.keySet())
        {
            threads.add(findLastForThread(threadID, count));
        }
        return threads;
    }

    @Override
    public synchronized MessageEvent findById(String uid)
    {
        for (List<MessageEvent> thread : mThreads.values())
        {
            for (MessageEvent event : thread)
            {
                if (uid.equals(event.getUID()))
                {
                    return event;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized void removeByID(String uid)
    {
        for (List<MessageEvent> thread : mThreads.values())
        {
            thread.removeIf(event -> uid.equals(event.getUID()));
        }
    }

    @Override
    public synchronized void updateReadStatusToReadForAllUnread(String threadID)
    {
        for (MessageEvent event : mThreads.getOrDefault(threadID, new ArrayList<>()))
        {
            event.setMessageRead(true);
        }
    }

    @Override
    public synchronized Set<String> getRoomParticipants(String roomID)
    {
        return new LinkedHashSet<>(mRoomParticipants.getOrDefault(roomID, new LinkedHashSet<>()));
    }

    @Override
    public void messageReceived(MessageReceivedEvent evt)
    {
        record(evt);
    }

    @Override
    public void messageDelivered(MessageDeliveredEvent evt)
    {
        record(evt);
    }

    @Override
    public void messageDeliveryFailed(MessageDeliveryFailedEvent evt)
    {
        record(evt);
    }

    @Override
    public void messageReceived(ChatRoomMessageReceivedEvent evt)
    {
        record(evt);
    }

    @Override
    public void messageDelivered(ChatRoomMessageDeliveredEvent evt)
    {
        record(evt);
    }

    @Override
    public void messageDeliveryFailed(ChatRoomMessageDeliveryFailedEvent evt)
    {
        record(evt);
    }

    /**
     * A room the user joins (again) is recorded from then on, with its members as participants.
     */
    @Override
    public void localUserPresenceChanged(LocalUserChatRoomPresenceChangeEvent evt)
    {
        if (evt.getEventType() == LocalUserChatRoomPresenceChangeEvent.LOCAL_USER_JOINED)
        {
            evt.getChatRoom().addMessageListener(this);
            synchronized (this)
            {
                Set<String> participants = mRoomParticipants.computeIfAbsent(
                    evt.getChatRoom().getIdentifier(), r -> new LinkedHashSet<>());
                for (ChatRoomMember member : evt.getChatRoom().getMembers())
                {
                    participants.add(member.getContactAddressAsString());
                }
            }
        }
        else
        {
            evt.getChatRoom().removeMessageListener(this);
        }
    }
}

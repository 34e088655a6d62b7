// Stands in for the host: the history of messages (one to one, SMS and group chats).
package net.java.dalvinix.communicator.service.msghistory;

import java.util.List;
import java.util.Set;

import net.java.dalvinix.communicator.service.protocol.event.MessageEvent;

public interface MessageHistoryService
{
    /**
     * @return the last messages of the thread (peer address, SMS number or room id), oldest first
     */
    List<MessageEvent> findLastForThread(String threadID, int count);

    /**
     * @return for each thread, its last messages, oldest first
     */
    List<List<MessageEvent>> findLastForAllThreads(int count);

    /**
     * @return the message with that uid, or null
     */
    MessageEvent findById(String uid);

    void removeByID(String uid);

    void updateReadStatusToReadForAllUnread(String threadID);

    /**
     * @return the addresses of everyone who took part in the room
     */
    Set<String> getRoomParticipants(String roomID);
}

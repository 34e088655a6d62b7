// Stands in for the host: a group chat room on a protocol provider.
package net.java.dalvinix.communicator.service.protocol;

import java.util.List;

import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageListener;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomPropertyChangeListener;

public interface ChatRoom
{
    String getIdentifier();

    String getSubject();

    boolean isJoined();

    /**
     * Joins the room as the local user.
     */
    void join() throws OperationFailedException;

    boolean isMuted();

    void toggleMute();

    List<ChatRoomMember> getMembers();

    /**
     * @param isResend whether the message is sent again after a failure
     */
    void sendMessage(ImMessage message, boolean isResend) throws OperationFailedException;

    void addMessageListener(ChatRoomMessageListener listener);

    void removeMessageListener(ChatRoomMessageListener listener);

    void addPropertyChangeListener(ChatRoomPropertyChangeListener listener);
}

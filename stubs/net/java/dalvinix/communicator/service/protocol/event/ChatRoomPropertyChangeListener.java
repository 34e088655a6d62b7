// Stands in for the host: a listener for changes to a chat room's properties.
package net.java.dalvinix.communicator.service.protocol.event;

public interface ChatRoomPropertyChangeListener
{
    void chatRoomPropertyChanged(ChatRoomPropertyChangeEvent evt);
}

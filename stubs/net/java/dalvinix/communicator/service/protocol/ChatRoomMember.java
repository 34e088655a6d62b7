// Stands in for the host: a member of a chat room.
package net.java.dalvinix.communicator.service.protocol;

public interface ChatRoomMember
{
    String getContactAddressAsString();
}

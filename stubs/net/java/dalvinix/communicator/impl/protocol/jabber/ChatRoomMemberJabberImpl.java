// Stands in for the host: a member of a Jabber chat room.
package net.java.dalvinix.communicator.impl.protocol.jabber;

import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;

public class ChatRoomMemberJabberImpl implements ChatRoomMember
{
    private final String mAddress;

    public ChatRoomMemberJabberImpl(String address)
    {
        mAddress = address;
    }

    @Override
    public String getContactAddressAsString()
    {
        return mAddress;
    }
}

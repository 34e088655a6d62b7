// Stands in for the host: a one to one message that could not be sent.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.ImMessage;

public class MessageFailedEvent extends MessageEvent
{
    private static final long serialVersionUID = 1L;

    private final String mPeerIdentifier;

    private final String mUserAddress;

    public MessageFailedEvent(ImMessage message, String peerIdentifier, String userAddress,
                              Date timestamp, int eventType)
    {
        super(message, timestamp, eventType, true);
        mPeerIdentifier = peerIdentifier;
        mUserAddress = userAddress;
    }

    @Override
    public String getContactAddress()
    {
        return mUserAddress;
    }

    @Override
    public String getPeerIdentifier()
    {
        return mPeerIdentifier;
    }

    @Override
    public String getMessageType()
    {
        return "OutgoingMessage";
    }

    @Override
    public boolean isFailed()
    {
        return true;
    }
}

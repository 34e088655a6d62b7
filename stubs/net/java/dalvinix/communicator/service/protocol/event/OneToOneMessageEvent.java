// Stands in for the host: a message event of a one to one chat or an SMS.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ImMessage;

public abstract class OneToOneMessageEvent extends MessageEvent
{
    private static final long serialVersionUID = 1L;

    private final Contact mPeerContact;

    private final String mPeerIdentifier;

    /**
     * @param peerIdentifier the SMS number, or null to take the peer contact's address
     */
    public OneToOneMessageEvent(ImMessage message, Contact peerContact, String peerIdentifier,
                                Date timestamp, int eventType, boolean isRead)
    {
        super(message, timestamp, eventType, isRead);
        mPeerContact = peerContact;
        mPeerIdentifier = peerIdentifier;
    }

    /**
     * @return the contact the user chats with, or null (an SMS number)
     */
    public Contact getPeerContact()
    {
        return mPeerContact;
    }

    @Override
    public String getPeerIdentifier()
    {
        return mPeerIdentifier != null ? mPeerIdentifier : mPeerContact.getAddress();
    }
}

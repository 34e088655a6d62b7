// Stands in for the host: an instant message event, as its message history keeps it.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;
import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.ImMessage;

public abstract class MessageEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    /** Event types: a chat message, an SMS, a group chat message, a group chat status. */
    public static final int CHAT_MESSAGE = 1;
    public static final int SMS_MESSAGE = 3;
    public static final int GROUP_MESSAGE = 5;
    public static final int STATUS_MESSAGE = 6;

    private final ImMessage mMessage;

    private final Date mTimestamp;

    private final int mEventType;

    private boolean mRead;

    public MessageEvent(ImMessage message, Date timestamp, int eventType, boolean isRead)
    {
        super(message);
        mMessage = message;
        mTimestamp = timestamp;
        mEventType = eventType;
        mRead = isRead;
    }

    /**
     * @return the address of the author of the message
     */
    public abstract String getContactAddress();

    /**
     * @return the address of the conversation: the peer's, the SMS number or the chat room's id
     */
    public abstract String getPeerIdentifier();

    /**
     * @return "IncomingMessage", "IncomingSMS", "IncomingStatus" or "OutgoingMessage"
     */
    public abstract String getMessageType();

    public int getEventType()
    {
        return mEventType;
    }

    public String getUID()
    {
        return mMessage.getMessageUID();
    }

    public String getContent()
    {
        return mMessage.getContent();
    }

    public Date getTimestamp()
    {
        return mTimestamp;
    }

    public boolean isMessageRead()
    {
        return mRead;
    }

    public void setMessageRead(boolean read)
    {
        mRead = read;
    }

    public boolean isFailed()
    {
        return false;
    }

    public String getSubject()
    {
        return null;
    }

    public boolean isConversationClosed()
    {
        return false;
    }
}

// Stands in for the host: Jabber instant messaging; a message sent is reported delivered (no server).
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ImMessage;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageListener;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;

public class OperationSetBasicInstantMessagingJabberImpl
    implements OperationSetBasicInstantMessaging
{
    private final List<MessageListener> mListeners = new CopyOnWriteArrayList<>();

    private final AccountID mAccountID;

    public OperationSetBasicInstantMessagingJabberImpl(AccountID accountID)
    {
        mAccountID = accountID;
    }

    @Override
    public ImMessage createMessage(String content)
    {
        return new ImMessageJabberImpl(content);
    }

    @Override
    public void sendInstantMessage(Contact to, ImMessage message)
    {
        fireMessageDelivered(new MessageDeliveredEvent(message, to, null,
            mAccountID.getAccountAddress(), new Date(), MessageEvent.CHAT_MESSAGE));
    }

    @Override
    public void sendInstantMessage(String smsNumber, ImMessage message)
    {
        fireMessageDelivered(new MessageDeliveredEvent(message, null, smsNumber,
            mAccountID.getAccountAddress(), new Date(), MessageEvent.SMS_MESSAGE));
    }

    @Override
    public void addMessageListener(MessageListener listener)
    {
        mListeners.add(listener);
    }

    @Override
    public void removeMessageListener(MessageListener listener)
    {
        mListeners.remove(listener);
    }

    private void fireMessageDelivered(MessageDeliveredEvent event)
    {
        for (MessageListener listener : mListeners)
        {
            listener.messageDelivered(event);
        }
    }

    /**
     * A message arrived from the server: the listeners are told it was received.
     */
    public void fireMessageReceived(MessageReceivedEvent event)
    {
        for (MessageListener listener : mListeners)
        {
            listener.messageReceived(event);
        }
    }
}

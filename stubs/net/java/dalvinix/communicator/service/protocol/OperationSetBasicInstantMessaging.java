// Stands in for the host: a provider's one to one instant messaging.
package net.java.dalvinix.communicator.service.protocol;

import net.java.dalvinix.communicator.service.protocol.event.MessageListener;

public interface OperationSetBasicInstantMessaging extends OperationSet
{
    ImMessage createMessage(String content);

    void sendInstantMessage(Contact to, ImMessage message);

    /**
     * Sends the message as an SMS to the number.
     */
    void sendInstantMessage(String smsNumber, ImMessage message);

    void addMessageListener(MessageListener listener);

    void removeMessageListener(MessageListener listener);
}

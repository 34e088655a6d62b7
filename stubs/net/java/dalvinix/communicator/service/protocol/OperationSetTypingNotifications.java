// Stands in for the host: typing notifications of a protocol provider.
package net.java.dalvinix.communicator.service.protocol;

public interface OperationSetTypingNotifications extends OperationSet
{
    enum TypingState
    {
        TYPING,
        NOT_TYPING
    }

    void sendTypingNotification(Contact notifiedContact, TypingState typingState);
}

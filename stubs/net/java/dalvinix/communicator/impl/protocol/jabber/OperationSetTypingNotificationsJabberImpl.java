// Stands in for the host: Jabber typing notifications (no server: a notification is only logged).
package net.java.dalvinix.communicator.impl.protocol.jabber;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications;
import net.java.dalvinix.communicator.util.Logger;

public class OperationSetTypingNotificationsJabberImpl implements OperationSetTypingNotifications
{
    private static final Logger sLog =
        Logger.getLogger(OperationSetTypingNotificationsJabberImpl.class);

    @Override
    public void sendTypingNotification(Contact notifiedContact, TypingState typingState)
    {
        sLog.info("No server to tell ", notifiedContact, " of ", typingState);
    }
}

// Stands in for the host: a handler of one kind of notification action, such as sound.
package net.java.dalvinix.communicator.service.notification;

public interface NotificationHandler
{
    /**
     * @return the kind of action handled, such as "SoundAction"
     */
    String getActionType();
}

// Stands in for the host: its notification service and the handlers of its actions.
package net.java.dalvinix.communicator.service.notification;

public interface NotificationService
{
    /**
     * @return the handlers of the kind of action
     */
    Iterable<NotificationHandler> getActionHandlers(String actionType);

    void addHandlerAddedListener(HandlerAddedListener listener);

    /**
     * Told when a handler is added.
     */
    interface HandlerAddedListener
    {
        void onHandlerAdded(NotificationHandler handler);
    }
}

// Stands in for the host: its notification service, with the handlers added to it.
package net.java.dalvinix.communicator.impl.notification;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.notification.NotificationHandler;
import net.java.dalvinix.communicator.service.notification.NotificationService;

public class NotificationServiceImpl implements NotificationService
{
    private final List<NotificationHandler> mHandlers = new CopyOnWriteArrayList<>();

    private final List<HandlerAddedListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Adds the handler, and tells the listeners.
     */
    public void addActionHandler(NotificationHandler handler)
    {
        mHandlers.add(handler);
        for (HandlerAddedListener listener : mListeners)
        {
            listener.onHandlerAdded(handler);
        }
    }

    @Override
    public Iterable<NotificationHandler> getActionHandlers(String actionType)
    {
        List<NotificationHandler> handlers = new ArrayList<>();
        for (NotificationHandler handler : mHandlers)
        {
            if (handler.getActionType().equals(actionType))
            {
                handlers.add(handler);
            }
        }
        return handlers;
    }

    @Override
    public void addHandlerAddedListener(HandlerAddedListener listener)
    {
        mListeners.add(listener);
    }
}

// Stands in for the host: a notification to show the user, with the action it offers.
package net.java.dalvinix.communicator.plugin.desktoputil;

public class NotificationInfo
{
    private final String mTitle;

    private final String mMessage;

    /**
     * Runs when the user takes up the notification, or null.
     */
    private final Runnable mAction;

    public NotificationInfo(String title, String message, Runnable action)
    {
        mTitle = title;
        mMessage = message;
        mAction = action;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public Runnable getAction()
    {
        return mAction;
    }
}

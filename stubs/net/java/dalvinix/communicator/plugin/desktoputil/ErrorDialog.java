// Stands in for the host: its error dialog, which shows nothing here and only logs; the plug-in names its dismiss actions and icons.
package net.java.dalvinix.communicator.plugin.desktoputil;

import net.java.dalvinix.communicator.util.Logger;

public class ErrorDialog
{
    private static final Logger sLog = Logger.getLogger(ErrorDialog.class);

    private final String mTitle;

    private final String mMessage;

    /**
     * What happens when the user dismisses the error.
     */
    public enum OnDismiss
    {
        FORCE_EXIT,
        FORCE_LOGOUT_RESTART
    }

    /**
     * The icon the error is shown with.
     */
    public enum Icon
    {
        ERROR_ICON,
        SUCCESS_ICON
    }

    public ErrorDialog(String title, String message)
    {
        mTitle = title;
        mMessage = message;
    }

    public void setModal(boolean modal)
    {
    }

    public void showDialog()
    {
        sLog.warn("Error dialog: ", mTitle, ": ", mMessage);
    }
}

// Stands in for the host: its error dialog, of which the plug-in names the dismiss actions and icons.
package net.java.dalvinix.communicator.plugin.desktoputil;

public class ErrorDialog
{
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
}

// Stands in for the host: its error dialog, which shows nothing here and only logs.
package net.java.dalvinix.communicator.plugin.desktoputil;

import net.java.dalvinix.communicator.util.Logger;

public class ErrorDialog
{
    private static final Logger sLog = Logger.getLogger(ErrorDialog.class);

    private final String mTitle;

    private final String mMessage;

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

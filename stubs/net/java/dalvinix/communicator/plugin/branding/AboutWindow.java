// Stands in for the host: its About window, which shows nothing here.
package net.java.dalvinix.communicator.plugin.branding;

import net.java.dalvinix.communicator.util.Logger;

public class AboutWindow
{
    private static final Logger sLog = Logger.getLogger(AboutWindow.class);

    public static void showAboutWindow()
    {
        sLog.info("About window asked for");
    }
}

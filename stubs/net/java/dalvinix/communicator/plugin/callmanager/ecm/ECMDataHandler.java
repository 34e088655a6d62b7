// Stands in for the host: the enhanced call manager's data, kept in memory.
package net.java.dalvinix.communicator.plugin.callmanager.ecm;

import net.java.dalvinix.communicator.util.Logger;

/**
 * The enhanced call manager's data lives on a server: this stand-in keeps the profile it is
 * given.
 */
public class ECMDataHandler
{
    private static final Logger sLog = Logger.getLogger(ECMDataHandler.class);

    private static ECMDataHandler sInstance;

    private SimpleICM.SimpleICMProfile mTopLevel = SimpleICM.SimpleICMProfile.DEFAULT;

    /**
     * @param statusBar the status bar to keep up to date, or null
     */
    public static synchronized ECMDataHandler getInstance(ECMStatusBar statusBar)
    {
        if (sInstance == null)
        {
            sInstance = new ECMDataHandler();
        }
        return sInstance;
    }

    public void setCallManagerTopLevel(SimpleICM.SimpleICMProfile profile)
    {
        sLog.info("ECM profile set to ", profile);
        mTopLevel = profile;
    }
}

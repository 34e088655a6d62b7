// Stands in for the host: the business call manager's data, kept in memory.
package net.java.dalvinix.communicator.plugin.callmanager.bcm;

import net.java.dalvinix.communicator.plugin.callmanager.CallManagerStatesEnum;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The business call manager's data lives on a server: this stand-in keeps the top level it is
 * given, and reports no DND subscription.
 */
public class BCMDataHandler
{
    private static final Logger sLog = Logger.getLogger(BCMDataHandler.class);

    private static BCMDataHandler sInstance;

    private final BCMData mBCMData = new BCMData();

    private CallManagerStatesEnum mTopLevel = CallManagerStatesEnum.DEFAULT;

    /**
     * @param statusBar the status bar to keep up to date, or null
     */
    public static synchronized BCMDataHandler getInstance(BCMStatusBar statusBar)
    {
        if (sInstance == null)
        {
            sInstance = new BCMDataHandler();
        }
        return sInstance;
    }

    public BCMData getBCMData()
    {
        return mBCMData;
    }

    public void setCallManagerTopLevel(CallManagerStatesEnum topLevel)
    {
        sLog.info("BCM top level set to ", topLevel);
        mTopLevel = topLevel;
    }

    /**
     * What the server says of the user's business call manager.
     */
    public static class BCMData
    {
        public boolean isDNDSubscribed()
        {
            return false;
        }
    }
}

// Stands in for the host: its shutdown service, which ends the program.
package net.java.dalvinix.communicator.impl.shutdown;

import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.BundleContext;

/**
 * Clears credentials only when logging out, then passes both flags and the stored bundle context
 * to ServiceUtils.shutdownAll.
 */
public class ShutdownServiceImpl implements ShutdownService
{
    private static final Logger sLog = Logger.getLogger(ShutdownServiceImpl.class);

    private final BundleContext mContext;

    public ShutdownServiceImpl(BundleContext context)
    {
        mContext = context;
    }

    @Override
    public void beginShutdown(boolean logOut, boolean electronTriggered)
    {
        sLog.info("Shutdown, log out: ", logOut, ", from Electron: ", electronTriggered);
        if (logOut)
        {
            ConfigurationUtils.clearCredentialsAndLogout(true);
        }
        ServiceUtils.shutdownAll(mContext, logOut, electronTriggered);
    }
}

// Stands in for the host: its update service; the update server isn't here, so no update is found.
package net.java.dalvinix.communicator.impl.update;

import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.BundleContext;

public class UpdateServiceImpl implements UpdateService
{
    private static final Logger sLog = Logger.getLogger(UpdateServiceImpl.class);

    private final BundleContext mContext;

    public UpdateServiceImpl(BundleContext context)
    {
        mContext = context;
    }

    @Override
    public void checkForUpdates(boolean isUserTriggered)
    {
        sLog.info("Check for updates, user triggered: ", isUserTriggered, ": no update server");
    }

    @Override
    public void updateIfAvailable()
    {
        sLog.info("Update if available: none known");
    }

    /**
     * The user refused a mandatory update: the program ends.
     */
    @Override
    public void forceQuitApplication()
    {
        sLog.info("Quit on refused update");
        ServiceUtils.shutdownAll(mContext, false, false);
    }

    @Override
    public void cancelUpdateDownload()
    {
        sLog.info("Cancel update download: none running");
    }
}

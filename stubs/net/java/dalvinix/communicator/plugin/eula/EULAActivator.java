// Stands in for the host: its EULA bundle, which records acceptance in the configuration.
package net.java.dalvinix.communicator.plugin.eula;

import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class EULAActivator implements BundleActivator
{
    private static final Logger sLog = Logger.getLogger(EULAActivator.class);

    private static final String LATEST_EULA_ACCEPTED =
        "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";

    private static BundleContext sBundleContext;

    @Override
    public void start(BundleContext bundleContext)
    {
        sBundleContext = bundleContext;
    }

    @Override
    public void stop(BundleContext bundleContext)
    {
    }

    /**
     * Records in the user's configuration that the latest EULA is accepted.
     */
    public static void acceptEULA()
    {
        sLog.info("EULA accepted");
        ServiceUtils.getService(sBundleContext, ConfigurationService.class)
            .user().setProperty(LATEST_EULA_ACCEPTED, true);
    }
}

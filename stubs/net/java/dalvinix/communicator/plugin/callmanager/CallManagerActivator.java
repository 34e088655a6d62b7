// Stands in for the host: the activator of its call manager bundle, handing out its services.
package net.java.dalvinix.communicator.plugin.callmanager;

import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class CallManagerActivator implements BundleActivator
{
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
     * @return the CommPortal service, or null before the bundle starts
     */
    public static CommPortalService getCommPortalService()
    {
        return ServiceUtils.getService(sBundleContext, CommPortalService.class);
    }
}

// Stands in for the host: the UI bundle's activator, giving the host's services to the UI code.
package net.java.dalvinix.communicator.impl.gui;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class GuiActivator implements BundleActivator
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
        sBundleContext = null;
    }

    public static ConfigurationService getConfigurationService()
    {
        return ServiceUtils.getService(sBundleContext, ConfigurationService.class);
    }

    public static PhoneNumberUtilsService getPhoneNumberUtils()
    {
        return ServiceUtils.getService(sBundleContext, PhoneNumberUtilsService.class);
    }

    public static AnalyticsService getAnalyticsService()
    {
        return ServiceUtils.getService(sBundleContext, AnalyticsService.class);
    }

    public static MetaContactListService getContactListService()
    {
        return ServiceUtils.getService(sBundleContext, MetaContactListService.class);
    }
}

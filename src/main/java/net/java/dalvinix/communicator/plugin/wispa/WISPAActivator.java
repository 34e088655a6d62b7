/*
 * Starts and stops the WISPA plug-in and serves as a static lookup point for the host's services.
 * start stores the bundle context in a static field, fetches the connector singleton, registers a
 * WISPAServiceImpl around it and only then starts the connector. stop unregisters that service,
 * stops the connector and drops the singleton. Each static getter passes the stored context to
 * ServiceUtils at every call, so handlers anywhere in the plug-in reach services without holding a
 * reference to this activator, provided start has stored the context first.
 */
package net.java.dalvinix.communicator.plugin.wispa;

import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.impl.gui.main.presence.avatar.SelectAvatarService;
import net.java.dalvinix.communicator.plugin.branding.BrandingService;
import net.java.dalvinix.communicator.plugin.changepw.ChangePasswordService;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.cdap.CDAPService;
import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.NotifyWhenAvailableService;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.filehistory.FileHistoryService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Starts the WISPA plug-in: the connector that serves the front end, and the WISPAService through
 * which the host notifies it. Gives the handlers the host's services.
 */
public class WISPAActivator implements BundleActivator
{
    private static final Logger sLog = Logger.getLogger(WISPAActivator.class);

    /**
     * Static so the static getters can use it. start sets it and stop leaves it in place, so the
     * getters keep using the last context after the plug-in stops.
     */
    private static BundleContext sBundleContext;

    /**
     * Held from start to stop, where it is used to stop the server and its handlers.
     */
    private ElectronAPIConnector mConnector;

    /**
     * Filled in start and unregistered by stop, so stop must only follow a start.
     */
    private ServiceRegistration<?> mWISPAServiceRegistration;

    @Override
    public void start(BundleContext bundleContext)
    {
        sLog.info("Starting WISPA");
        setBundleContext(bundleContext);
        // Returns the existing connector if one is live. After stop tears the singleton down, the
        // next start gets a new one with empty client and handler maps.
        mConnector = ElectronAPIConnector.getOrCreateInstance();
        // Registered before the connector starts, so that the handlers it creates find it.
        mWISPAServiceRegistration = bundleContext.registerService(
            WISPAService.class.getName(), new WISPAServiceImpl(mConnector), null);
        // Parses the HOSTPORT port and binds the server, so the property must be set by now, as
        // the launcher's setupWispaProperties arranges.
        mConnector.start();
    }

    @Override
    public void stop(BundleContext bundleContext)
    {
        sLog.info("Stopping WISPA");
        // Unregistering first means getWISPAService lookups stop finding the service before the
        // connector clears its handlers. After that point, routing a notification would find no
        // handler to cast and call.
        mWISPAServiceRegistration.unregister();
        mConnector.stop();
        // Clears the static reference so a later getOrCreateInstance builds a fresh connector
        // rather than returning the stopped one.
        ElectronAPIConnector.tearDownSingleton();
    }

    public static BundleContext getBundleContext()
    {
        return sBundleContext;
    }

    public static void setBundleContext(BundleContext bundleContext)
    {
        // start calls this, and any earlier context is overwritten.
        sBundleContext = bundleContext;
    }

    public static WISPAService getWISPAService()
    {
        // No result is kept in this class; every call of this and the getters below asks
        // ServiceUtils again with the stored context.
        return ServiceUtils.getService(sBundleContext, WISPAService.class);
    }

    public static CertificateService getCertificateService()
    {
        return ServiceUtils.getService(sBundleContext, CertificateService.class);
    }

    public static ThreadingService getThreadingService()
    {
        return ServiceUtils.getService(sBundleContext, ThreadingService.class);
    }

    public static ConfigurationService getConfigurationService()
    {
        return ServiceUtils.getService(sBundleContext, ConfigurationService.class);
    }

    public static AnalyticsService getAnalyticsService()
    {
        return ServiceUtils.getService(sBundleContext, AnalyticsService.class);
    }

    public static InsightsService getInsightsService()
    {
        return ServiceUtils.getService(sBundleContext, InsightsService.class);
    }

    public static UIService getUIService()
    {
        return ServiceUtils.getService(sBundleContext, UIService.class);
    }

    public static NotificationService getNotificationService()
    {
        return ServiceUtils.getService(sBundleContext, NotificationService.class);
    }

    public static ImageLoaderService getImageLoaderService()
    {
        return ServiceUtils.getService(sBundleContext, ImageLoaderService.class);
    }

    public static SelectAvatarService getSelectAvatarService()
    {
        return ServiceUtils.getService(sBundleContext, SelectAvatarService.class);
    }

    public static GlobalDisplayDetailsService getGlobalDisplayDetailsService()
    {
        return ServiceUtils.getService(sBundleContext, GlobalDisplayDetailsService.class);
    }

    public static ClassOfServiceService getClassOfServiceService()
    {
        return ServiceUtils.getService(sBundleContext, ClassOfServiceService.class);
    }

    public static ShutdownService getShutdownService()
    {
        return ServiceUtils.getService(sBundleContext, ShutdownService.class);
    }

    public static BrandingService getBrandingService()
    {
        return ServiceUtils.getService(sBundleContext, BrandingService.class);
    }

    public static UpdateService getUpdateService()
    {
        return ServiceUtils.getService(sBundleContext, UpdateService.class);
    }

    public static ChangePasswordService getChangePasswordService()
    {
        return ServiceUtils.getService(sBundleContext, ChangePasswordService.class);
    }

    public static CommPortalService getCommPortalService()
    {
        return ServiceUtils.getService(sBundleContext, CommPortalService.class);
    }

    public static ResourceManagementService getResourceService()
    {
        return ServiceUtils.getService(sBundleContext, ResourceManagementService.class);
    }

    public static CredentialsStorageService getCredentialsService()
    {
        return ServiceUtils.getService(sBundleContext, CredentialsStorageService.class);
    }

    public static CallHistoryService getCallHistoryService()
    {
        return ServiceUtils.getService(sBundleContext, CallHistoryService.class);
    }

    public static PhoneNumberUtilsService getPhoneNumberUtilsService()
    {
        return ServiceUtils.getService(sBundleContext, PhoneNumberUtilsService.class);
    }

    public static MessageHistoryService getMessageHistoryService()
    {
        return ServiceUtils.getService(sBundleContext, MessageHistoryService.class);
    }

    public static FileHistoryService getFileHistoryService()
    {
        return ServiceUtils.getService(sBundleContext, FileHistoryService.class);
    }

    public static ConferenceService getConferenceService()
    {
        return ServiceUtils.getService(sBundleContext, ConferenceService.class);
    }

    public static MetaContactListService getMetaContactListService()
    {
        return ServiceUtils.getService(sBundleContext, MetaContactListService.class);
    }

    public static NotifyWhenAvailableService getNotifyWhenAvailableService()
    {
        return ServiceUtils.getService(sBundleContext, NotifyWhenAvailableService.class);
    }

    /**
     * @return the contact sources registered now, e.g. a directory (LDAP) source
     */
    public static List<ContactSourceService> getContactSources()
    {
        // A new list on each call, so every caller gets its own.
        List<ContactSourceService> contactSources = new ArrayList<>();
        try
        {
            // A null filter matches every service registered under the ContactSourceService name.
            ServiceReference<?>[] references = sBundleContext.getServiceReferences(
                ContactSourceService.class.getName(), null);
            // OSGi returns null, not an empty array, when nothing matches, so in that case the
            // empty list is returned.
            if (references != null)
            {
                for (ServiceReference<?> reference : references)
                {
                    // The cast holds because the references were looked up under this interface's
                    // name. Each getService call also counts one use of that service in the
                    // framework.
                    contactSources.add((ContactSourceService) sBundleContext.getService(reference));
                }
            }
        }
        catch (InvalidSyntaxException e)
        {
            // Declared for a malformed filter. The exception comes before the loop, so the error
            // is logged and the empty list is returned.
            sLog.error("Could not look up the contact sources", e);
        }
        return contactSources;
    }

    public static CDAPService getCdapService()
    {
        return ServiceUtils.getService(sBundleContext, CDAPService.class);
    }
}

/*
 * Boots the back end in one process. It sets the WISPA port property, starts an embedded Felix
 * framework, and registers each host service object directly against the system bundle's context
 * rather than installing bundles. The activators are then started by hand with that same context,
 * WISPA's last, and a synchronous bundle listener ties WISPA's stop to the framework's. The SIP
 * and Jabber providers are registered at the very end, once all the activators are running. The
 * connector reads its port from the system property set first, so setupWispaProperties must run
 * before WISPAActivator.start.
 */
package net.java.dalvinix.communicator.launcher;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.java.dalvinix.communicator.impl.analytics.AnalyticsServiceImpl;
import net.java.dalvinix.communicator.impl.analytics.InsightsServiceImpl;
import net.java.dalvinix.communicator.impl.callhistory.CallHistoryServiceImpl;
import net.java.dalvinix.communicator.impl.cdap.CDAPServiceImpl;
import net.java.dalvinix.communicator.impl.commportal.ClassOfServiceServiceImpl;
import net.java.dalvinix.communicator.impl.commportal.CommPortalServiceImpl;
import net.java.dalvinix.communicator.impl.contactlist.MetaContactListServiceImpl;
import net.java.dalvinix.communicator.impl.contactlist.NotifyWhenAvailableServiceImpl;
import net.java.dalvinix.communicator.impl.credentialsstorage.CredentialsStorageServiceImpl;
import net.java.dalvinix.communicator.impl.filehistory.FileHistoryServiceImpl;
import net.java.dalvinix.communicator.impl.globaldisplaydetails.GlobalDisplayDetailsServiceImpl;
import net.java.dalvinix.communicator.impl.globalstatus.GlobalStatusServiceImpl;
import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.UIServiceImpl;
import net.java.dalvinix.communicator.impl.gui.main.presence.avatar.SelectAvatarService;
import net.java.dalvinix.communicator.impl.gui.main.presence.avatar.SelectAvatarServiceImpl;
import net.java.dalvinix.communicator.impl.imageloader.ImageLoaderServiceImpl;
import net.java.dalvinix.communicator.impl.msghistory.MessageHistoryServiceImpl;
import net.java.dalvinix.communicator.impl.notification.NotificationServiceImpl;
import net.java.dalvinix.communicator.impl.notification.SoundNotificationHandlerImpl;
import net.java.dalvinix.communicator.impl.phonenumberutils.PhoneNumberUtilsServiceImpl;
import net.java.dalvinix.communicator.impl.protocol.jabber.ProtocolProviderServiceJabberImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.ProtocolProviderServiceSipImpl;
import net.java.dalvinix.communicator.impl.shutdown.ShutdownServiceImpl;
import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.impl.update.UpdateServiceImpl;
import net.java.dalvinix.communicator.plugin.branding.BrandingService;
import net.java.dalvinix.communicator.plugin.branding.BrandingServiceImpl;
import net.java.dalvinix.communicator.plugin.callmanager.CallManagerActivator;
import net.java.dalvinix.communicator.plugin.conference.ConferenceServiceImpl;
import net.java.dalvinix.communicator.plugin.eula.EULAActivator;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.cdap.CDAPService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.NotifyWhenAvailableService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.filehistory.FileHistoryService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.felix.framework.Felix;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Starts the back end for the Electron front end: the OSGi framework, the host's services, and
 * the WISPA plug-in serving socket.io on 127.0.0.1 at the HOSTPORT port.
 */
public class ElectronUILauncher
{
    /**
     * Used only when no HOSTPORT property is set. It is a string because system properties are
     * strings, and the connector parses it with Integer.parseInt when it starts, so any override
     * must be a decimal port such as 9092 or start fails with NumberFormatException.
     */
    static final String DEFAULT_HOSTPORT = "9092";

    /**
     * The URL of the service-provider directory (CDAP), which a CDAP build is started with and a
     * tailored build is not.
     */
    public static final String CDAP_URL_PROPERTY = "net.java.dalvinix.communicator.plugin.cdap.URL";

    /**
     * Sets the properties that WISPA reads, keeping any that are set already.
     */
    public static void setupWispaProperties()
    {
        // A value passed with -D on the command line is kept, since the default is written only
        // when the lookup gives null.
        if (System.getProperty(ElectronAPIConnector.HOSTPORT_PROPERTY) == null)
        {
            System.setProperty(ElectronAPIConnector.HOSTPORT_PROPERTY, DEFAULT_HOSTPORT);
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Runs before anything else because WISPAActivator.start, further down, starts the
        // connector, which reads this property.
        setupWispaProperties();

        Map<String, Object> frameworkConfig = new HashMap<>();
        // Each run gets a fresh temporary directory for the framework's storage, so no bundle
        // cache carries over from an earlier run.
        frameworkConfig.put(Constants.FRAMEWORK_STORAGE,
                            Files.createTempDirectory("wispa-felix").toString());
        Felix framework = new Felix(frameworkConfig);
        // The framework must be started before its bundle context is asked for, since an OSGi
        // bundle that is not starting or active hands back no context.
        framework.start();
        BundleContext context = framework.getBundleContext();

        // One configuration object is shared. It is registered as a service and also passed
        // straight into the CDAP and global display details services below, so both see the same
        // properties, including those set here before they are built.
        ConfigurationService configuration = new ConfigurationServiceImpl();
        // The host's resources set the user's language at start.
        configuration.global().setProperty(
            "net.java.dalvinix.communicator.service.resources.JavaLocale", Locale.getDefault().toString());
        context.registerService(ConfigurationService.class.getName(), configuration, null);
        context.registerService(ThreadingService.class.getName(), new ThreadingServiceImpl(), null);
        context.registerService(AnalyticsService.class.getName(), new AnalyticsServiceImpl(), null);
        context.registerService(InsightsService.class.getName(), new InsightsServiceImpl(), null);
        context.registerService(ShutdownService.class.getName(), new ShutdownServiceImpl(context), null);
        context.registerService(BrandingService.class.getName(), new BrandingServiceImpl(), null);
        context.registerService(UpdateService.class.getName(), new UpdateServiceImpl(context), null);
        context.registerService(CommPortalService.class.getName(), new CommPortalServiceImpl(), null);
        context.registerService(ResourceManagementService.class.getName(), new ResourceManagementServiceImpl(), null);
        context.registerService(CredentialsStorageService.class.getName(), new CredentialsStorageServiceImpl(), null);
        context.registerService(UIService.class.getName(), new UIServiceImpl(), null);
        context.registerService(CallHistoryService.class.getName(), new CallHistoryServiceImpl(), null);
        context.registerService(PhoneNumberUtilsService.class.getName(), new PhoneNumberUtilsServiceImpl(), null);
        context.registerService(ConferenceService.class.getName(), new ConferenceServiceImpl(), null);
        context.registerService(MetaContactListService.class.getName(), new MetaContactListServiceImpl(), null);
        context.registerService(NotifyWhenAvailableService.class.getName(),
                                new NotifyWhenAvailableServiceImpl(), null);
        // Copies the CDAP URL from the system property into the configuration before
        // CDAPServiceImpl is built with that configuration. When the property is absent, the value
        // passed is null.
        configuration.global().setProperty(CDAP_URL_PROPERTY, System.getProperty(CDAP_URL_PROPERTY));
        context.registerService(CDAPService.class.getName(), new CDAPServiceImpl(configuration), null);
        context.registerService(SelectAvatarService.class.getName(), new SelectAvatarServiceImpl(), null);
        context.registerService(ImageLoaderService.class.getName(), new ImageLoaderServiceImpl(), null);
        context.registerService(GlobalDisplayDetailsService.class.getName(),
                                new GlobalDisplayDetailsServiceImpl(configuration), null);
        context.registerService(ClassOfServiceService.class.getName(), new ClassOfServiceServiceImpl(), null);
        // The sound handler is attached before registration, so any consumer that finds the
        // notification service already has it in place.
        NotificationServiceImpl notifications = new NotificationServiceImpl();
        notifications.addActionHandler(new SoundNotificationHandlerImpl());
        context.registerService(NotificationService.class.getName(), notifications, null);
        context.registerService(GlobalStatusService.class.getName(), new GlobalStatusServiceImpl(), null);

        // The user's IM account; its histories record what it sends and receives from the start.
        ProtocolProviderServiceJabberImpl jabberProvider = new ProtocolProviderServiceJabberImpl(
            new AccountID("jabber:user@localhost", "user@localhost"));
        // The same jabberProvider instance goes to both histories here and is registered as a
        // provider at the end, so all three share one object.
        MessageHistoryServiceImpl messageHistory = new MessageHistoryServiceImpl();
        messageHistory.addProvider(jabberProvider);
        context.registerService(MessageHistoryService.class.getName(), messageHistory, null);
        FileHistoryServiceImpl fileHistory = new FileHistoryServiceImpl();
        fileHistory.addProvider(jabberProvider);
        context.registerService(FileHistoryService.class.getName(), fileHistory, null);

        // These activators are not installed bundles. Each is started directly with the
        // framework's context, in this order, and the framework does not call their stop on its
        // own.
        new UtilActivator().start(context);
        new ProtocolProviderActivator().start(context);
        new GuiActivator().start(context);
        new EULAActivator().start(context);
        new CallManagerActivator().start(context);

        // Kept in a local so the listener below stops this same instance, whose stop relies on the
        // registration and connector it stored during start.
        WISPAActivator wispaActivator = new WISPAActivator();
        wispaActivator.start(context);

        // A shutdown stops the framework; the plug-in stops with it, as the host's bundles do,
        // so that nothing is left serving and the program ends.
        context.addBundleListener((SynchronousBundleListener) event ->
        {
            // The cast to SynchronousBundleListener matters because OSGi delivers STOPPING only to
            // synchronous listeners. It is delivered while the system bundle, id 0, is stopping
            // and its context can still unregister services. STOPPING events from other bundles
            // fall through.
            if (event.getType() == BundleEvent.STOPPING && event.getBundle().getBundleId() == Constants.SYSTEM_BUNDLE_ID)
            {
                wispaActivator.stop(context);
            }
        });

        // Registered after the activators and WISPA are running, so any service listener they
        // added receives these registrations as events. With no ranking set, a single-reference
        // lookup of ProtocolProviderService returns the lower service id, this SIP provider, while
        // a lookup of all references gets both.
        context.registerService(ProtocolProviderService.class.getName(),
                                new ProtocolProviderServiceSipImpl(new AccountID("sip:user")), null);
        context.registerService(ProtocolProviderService.class.getName(), jabberProvider, null);
    }
}

/*
 * Tests SettingsNamespaceHandler's GET and UPDATE handlers against a real NotificationServiceImpl
 * that carries a SoundNotificationHandlerImpl, a configuration object, and mocks of the other
 * services. setUp puts these in a ServiceMap that answers WISPAActivator's getters. It stubs
 * ServiceUtils so that multi-service callbacks run at once and configuration lookups return the
 * same object. It also seeds a display name, an account number and a locale before it builds the
 * handler. testGet checks that these values come back in the pushed GeneralSettings. testUpdate
 * applies two partial updates in turn and checks their side effects and the settings pushed after
 * each.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.metaswitch.max.wispa.SettingsOuterClass;

import java.util.List;

import net.java.dalvinix.communicator.impl.gui.main.presence.avatar.SelectAvatarService;
import net.java.dalvinix.communicator.impl.notification.NotificationServiceImpl;
import net.java.dalvinix.communicator.impl.notification.SoundNotificationHandlerImpl;
import net.java.dalvinix.communicator.plugin.wispa.PrepareWISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.DummyConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * GET and UPDATE through the settings handler, with the host's configuration and sound handler
 * stand-ins and the other services mocked.
 */
public class TestSettingsNamespaceHandler
{
    /**
     * A single configuration object is shared by the service map, the ServiceUtils stub and the
     * assertions, so what the handler writes can be read back here.
     */
    private final DummyConfigurationService mConfig = new DummyConfigurationService();
    /**
     * Kept in a field so that testUpdate can check isMute after ringing is suppressed.
     */
    private final SoundNotificationHandlerImpl mSound = new SoundNotificationHandlerImpl();
    private final ElectronAPIConnector mConnector = mock(ElectronAPIConnector.class);
    /**
     * The same client is returned by getClient and passed as the first argument of each handler
     * call.
     */
    private final SocketIOClient mClient = mock(SocketIOClient.class);
    private final AckRequest mAckSender = mock(AckRequest.class);
    private MockedStatic<WISPAActivator> mWispaActivator;
    private MockedStatic<ServiceUtils> mServiceUtils;
    private SettingsNamespaceHandler mHandler;

    @BeforeEach
    public void setUp()
    {
        ServiceMap serviceMap = new ServiceMap();
        NotificationServiceImpl notifications = new NotificationServiceImpl();
        // The sound handler is attached to the notification service, so a mute the handler applies
        // through that service reaches mSound.
        notifications.addActionHandler(mSound);
        serviceMap.put(notifications);
        serviceMap.put(mConfig);
        serviceMap.put(new MockThreadingService());
        // Each of these types is mocked and put in the map by its class.
        for (Class<?> type : new Class<?>[]{UIService.class, SelectAvatarService.class,
            ClassOfServiceService.class, GlobalDisplayDetailsService.class,
            ImageLoaderService.class, AnalyticsService.class})
        {
            serviceMap.put(mock(type));
        }
        // Every WISPAActivator getter now answers from this map.
        mWispaActivator = PrepareWISPAActivator.prepareMocks(serviceMap);
        // Every service the handler waits for is there at once.
        mServiceUtils = Mockito.mockStatic(ServiceUtils.class);
        // Calls onServicesRegistered right away, so the handler's setup finishes inside its
        // constructor.
        mServiceUtils.when(() -> ServiceUtils.getServices(any(), any(), any())).thenAnswer(
            invocation -> {
                invocation.getArgument(2, ServiceUtils.MultiServiceCallback.class)
                    .onServicesRegistered();
                return null;
            });
        // The host's utilities (such as the URL service types) read the same configuration.
        mServiceUtils.when(() -> ServiceUtils.getService(any(), Mockito.eq(ConfigurationService.class)))
            .thenReturn(mConfig);
        // getClient for SETTINGS returns mClient, which reports its channel as open.
        when(mConnector.getClient(WISPANamespace.SETTINGS)).thenReturn(mClient);
        when(mClient.isChannelOpen()).thenReturn(true);

        // The display name is a user property, while the account number and the locale are global
        // ones; testGet expects all three back.
        mConfig.user().setProperty(
            "net.java.dalvinix.communicator.impl.gui.main.presence.GLOBAL_DISPLAY_NAME", "Robin");
        mConfig.global().setProperty(
            "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER", "01234567");
        mConfig.global().setProperty(SettingsNamespaceHandler.PROPERTY_JAVA_LOCALE, "en_GB");
        // Built after the seeding, so that the constructor already sees these properties.
        mHandler = new SettingsNamespaceHandler(mConnector);
    }

    @AfterEach
    public void after()
    {
        // Both static mocks are closed after each test so that the next setUp can open them again.
        mServiceUtils.close();
        mWispaActivator.close();
    }

    /**
     * Passes the bytes as given, with correlator 1; no leading byte is added.
     */
    private MultiTypeArgs args(byte[] data)
    {
        return new MultiTypeArgs(List.of(data, 1));
    }

    /**
     * Returns the last Settings pushed as DATA, since the captor's getValue gives the latest
     * capture.
     */
    private SettingsOuterClass.Settings lastPushed()
    {
        ArgumentCaptor<SettingsOuterClass.Settings> settings =
            ArgumentCaptor.forClass(SettingsOuterClass.Settings.class);
        verify(mConnector, atLeastOnce()).sendEvent(
            Mockito.eq(WISPANamespace.SETTINGS), Mockito.eq(WISPAAction.DATA), settings.capture());
        return settings.getValue();
    }

    @Test
    public void testGet()
    {
        // The empty payload asks for the current settings.
        mHandler.handleGet(mClient, args(new byte[0]), mAckSender);

        verify(mAckSender).sendAckData();
        SettingsOuterClass.GeneralSettings general = lastPushed().getGeneral();
        assertEquals("Robin", general.getDisplayName());
        assertEquals("01234567", general.getAccountNumber());
        assertEquals("en_GB", general.getJavaLocale());
        // No region is seeded in setUp, yet the handler is expected to report US.
        assertEquals("US", general.getEasRegion());
    }

    @Test
    public void testUpdate()
    {
        // The update sets only ringingSuppressed; every other field is left unset.
        SettingsOuterClass.Settings mute = SettingsOuterClass.Settings.newBuilder()
            .setGeneral(SettingsOuterClass.GeneralSettings.newBuilder().setRingingSuppressed(true))
            .build();
        mHandler.handleUpdate(mClient, args(mute.toByteArray()), mAckSender);

        // Suppressing ringing must mute the sound handler that is reached through the notification
        // service.
        assertTrue(mSound.isMute());
        assertTrue(lastPushed().getGeneral().getRingingSuppressed());

        // The second update sets only seenMinimiseDialog.
        SettingsOuterClass.Settings seen = SettingsOuterClass.Settings.newBuilder()
            .setGeneral(SettingsOuterClass.GeneralSettings.newBuilder().setSeenMinimiseDialog(true))
            .build();
        mHandler.handleUpdate(mClient, args(seen.toByteArray()), mAckSender);

        // The lookup defaults to false, so reading true proves the handler wrote the flag to
        // global configuration.
        assertTrue(mConfig.global().getBoolean(SettingsNamespaceHandler.SEEN_MINIMISE_DIALOG, false));
        // The settings pushed after the second update must show the flag as set.
        assertTrue(lastPushed().getGeneral().getSeenMinimiseDialog());
        // Ringing stays suppressed: an update without the field leaves it alone.
        assertTrue(lastPushed().getGeneral().getRingingSuppressed());
    }
}

/*
 * Tests the singleton connector that sets up a Socket.IO server and routes traffic between
 * namespaces, handlers and a connected client. setUp mocks the construction of SocketIOServer and
 * ProcessBuilder while the connector is created and started. It then captures the single connect
 * and disconnect listeners registered on that server and fires connect with the mock client, so
 * each test starts with a CORE client in place. The tests check handler lookup for each namespace,
 * outgoing events, listener registration on a namespace, and the disconnect timer that reports
 * ELECTRON_DOWN. tearDown stops and clears the singleton and closes the WISPAActivator static
 * mock, so the next test starts from a new instance.
 */
package net.java.dalvinix.communicator.plugin.wispa.connection;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;
import com.corundumstudio.socketio.transport.NamespaceClient;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.java.dalvinix.communicator.launcher.ElectronUILauncher;
import net.java.dalvinix.communicator.plugin.wispa.PrepareWISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.processing.ActiveCallsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.AnalyticsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.CallHistoryNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.ContactsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.CoreNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.MeetingsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.MessagingNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.NamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.SettingsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.UserNamespaceHandler;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;
import org.osgi.framework.BundleContext;

@ExtendWith(MockitoExtension.class)
public class TestElectronAPIConnector
{
    /**
     * Obtained from the singleton getter inside mocked construction, so its server and any process
     * builder it creates are mocks.
     */
    private ElectronAPIConnector mConnector;

    @Mock
    NamespaceClient mClient;
    @Mock
    BundleContext mBundleContext;
    @Mock
    ThreadingService mThreadingService;
    @Mock
    ConfigurationService mConfigService;
    @Mock
    AnalyticsService mAnalyticsService;
    /**
     * Replaced in setUp by the mock the connector itself constructs, so later verify calls check
     * the instance the connector actually holds, not this injected one.
     */
    @Mock
    SocketIOServer socketIOServer;
    @Mock
    SocketIONamespace socketIONamespace;
    @Mock
    MessageLite mDummyMessage;
    @Mock
    MultiTypeEventListener mDataListener;
    @Mock
    CertificateService mCertificateService;
    /**
     * Like socketIOServer, overwritten with whichever ProcessBuilder mock is constructed during
     * setUp.
     */
    @Mock
    ProcessBuilder processBuilder;
    /**
     * Overwritten in the timer test with the Timer mock constructed while that test runs.
     */
    @Mock
    Timer timer;
    @Mock
    ScopedConfigurationService global;


    /**
     * Holds the mocked services and is passed to PrepareWISPAActivator.prepareMocks, which returns
     * the WISPAActivator static mock.
     */
    ServiceMap serviceMap;

    /**
     * Both listeners are captured from the server mock in setUp; the disconnect one drives the
     * timer test.
     */
    ConnectListener connectListener;
    DisconnectListener disconnectListener;
    private MockedStatic<WISPAActivator> wispaActivatorMockedStatic;

    @BeforeEach
    public void setUp() throws IOException
    {
        initDependencies();

        // Must be closed in tearDown, because Mockito refuses a second static mock of the same
        // class on the same thread while the first is still open.
        wispaActivatorMockedStatic = PrepareWISPAActivator.prepareMocks(serviceMap);

        // The port property is set before setupWispaProperties runs and before the connector is
        // created inside prepareMocks.
        System.setProperty("net.java.dalvinix.communicator.plugin.wispa.HOSTPORT", "9092");
        ElectronUILauncher.setupWispaProperties();
        // Lenient because not every test reaches global(), and under strict stubs an unused stub
        // would otherwise fail those tests.
        lenient().when(mConfigService.global()).thenReturn(global);
        ArgumentCaptor<ConnectListener> connectListenerArgumentCaptor =
            ArgumentCaptor.forClass(ConnectListener.class);
        ArgumentCaptor<DisconnectListener> disconnectListenerArgumentCaptor =
            ArgumentCaptor.forClass(DisconnectListener.class);

        // The first lambda runs while construction is mocked. The second runs each time a
        // SocketIOServer mock is constructed and stubs getNamespace on that new instance, which
        // only exists inside the construction callback.
        prepareMocks(
            () ->
            {
                mConnector = ElectronAPIConnector.getOrCreateInstance();
                mConnector.start();
                mConnector.setClient(WISPANamespace.CORE, mClient);
            }, () ->
                when(socketIOServer.getNamespace(anyString()))
                    .thenReturn(this.socketIONamespace));
        // verify without a count means exactly once, so registering a second connect or disconnect
        // listener fails here before the size checks below.
        verify(socketIOServer)
            .addConnectListener(connectListenerArgumentCaptor.capture());
        verify(socketIOServer)
            .addDisconnectListener(
                disconnectListenerArgumentCaptor.capture());
        List<ConnectListener> connectListeners =
            connectListenerArgumentCaptor.getAllValues();
        List<DisconnectListener> disconnectListeners =
            disconnectListenerArgumentCaptor.getAllValues();
        Assertions.assertEquals(1, connectListeners.size());
        Assertions.assertEquals(1, disconnectListeners.size());
        connectListener = connectListeners.get(0);
        disconnectListener = disconnectListeners.get(0);
        // Fires the captured connect callback with the mock client, as a real connection would, so
        // every test starts from the connected state.
        connectListener.onConnect(mClient);
    }

    /**
     * Registers each mock under its service type so the activator's static getters can return
     * them.
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(mCertificateService);
        serviceMap.put(mThreadingService);
        serviceMap.put(mConfigService);
        serviceMap.put(mAnalyticsService);
        serviceMap.put(mBundleContext);
    }

    @AfterEach
    public void tearDown()
    {
        // stop comes first, then tearDownSingleton, so the next setUp's getOrCreateInstance does
        // not return this instance, which is still bound to a server mock from an already closed
        // construction scope.
        mConnector.stop();
        mConnector.tearDownSingleton();
        wispaActivatorMockedStatic.close();

    }


    /**
     * Each of the nine namespaces must map to a handler of its own type.
     */
    @Test
    public void testGetHandlers()
    {
        NamespaceHandler activeCallsHandler =
            mConnector.getHandler(WISPANamespace.ACTIVE_CALLS);
        NamespaceHandler AnalyticsHandler =
            mConnector.getHandler(WISPANamespace.ANALYTICS);
        NamespaceHandler callHistoryHandler =
            mConnector.getHandler(WISPANamespace.CALL_HISTORY);
        NamespaceHandler contactsHandler =
            mConnector.getHandler(WISPANamespace.CONTACTS);
        NamespaceHandler coreHandler =
            mConnector.getHandler(WISPANamespace.CORE);
        NamespaceHandler meetingsHandler =
            mConnector.getHandler(WISPANamespace.MEETINGS);
        NamespaceHandler messagingHandler =
            mConnector.getHandler(WISPANamespace.MESSAGING);
        NamespaceHandler settingsHandler =
            mConnector.getHandler(WISPANamespace.SETTINGS);
        NamespaceHandler userHandler =
            mConnector.getHandler(WISPANamespace.USER);
        Assertions.assertTrue(
            activeCallsHandler instanceof ActiveCallsNamespaceHandler);
        Assertions.assertTrue(
            AnalyticsHandler instanceof AnalyticsNamespaceHandler);
        Assertions.assertTrue(
            callHistoryHandler instanceof CallHistoryNamespaceHandler);
        Assertions.assertTrue(
            contactsHandler instanceof ContactsNamespaceHandler);
        Assertions.assertTrue(coreHandler instanceof CoreNamespaceHandler);
        Assertions.assertTrue(
            messagingHandler instanceof MessagingNamespaceHandler);
        Assertions.assertTrue(meetingsHandler instanceof MeetingsNamespaceHandler);
        Assertions.assertTrue(settingsHandler instanceof SettingsNamespaceHandler);
        Assertions.assertTrue(userHandler instanceof UserNamespaceHandler);
    }

    @Test
    public void testSendEvent()
    {
        // CORE is the namespace setUp bound to mClient, so the event must go to that client.
        mConnector.sendEvent(
            WISPANamespace.CORE, WISPAAction.DUMMY_ACTION, mDummyMessage);
        // Both arguments after the action name are captured as plain Objects, so only their values
        // are checked, not their types.
        ArgumentCaptor<Object> messageCaptor = ArgumentCaptor.forClass(Object.class);
        ArgumentCaptor<Object> correlatorCaptor = ArgumentCaptor.forClass(Object.class);
        verify(mClient)
            .sendEvent(eq(WISPAAction.DUMMY_ACTION.toString()),
                messageCaptor.capture(),
                correlatorCaptor.capture());
        // The payload derived from a bare MessageLite mock is expected as null, and the third
        // argument, the correlator, is expected to equal 1000000.
        Assertions.assertNull(messageCaptor.getValue());
        Assertions.assertEquals(1000000, correlatorCaptor.getValue());
    }

    @Test
    public void testAddEventListener()
    {
        //Should call addMultiTypeEventListener on the correct namespace
        when(socketIOServer.getNamespace(WISPANamespace.CORE.toString()))
            .thenReturn(socketIONamespace);
        // The listener must be registered on the CORE namespace object under the action's name,
        // with byte[] and int as its argument types.
        mConnector.addEventListener(WISPANamespace.CORE,
            WISPAAction.DUMMY_ACTION,
            mDataListener);
        verify(socketIONamespace).addMultiTypeEventListener(WISPAAction.DUMMY_ACTION.toString(),
            mDataListener, byte[].class, int.class);
    }

    @Test
    public void testHandleNoElectronCommunication()
    {
        // Every Timer constructed in this block becomes a mock, and the field keeps the last one
        // created, which is the one verified below.
        try(MockedConstruction<Timer> ignored = mockConstruction(Timer.class, (mock, context) ->
        {
            timer = mock;
        }))
        {
            // Two disconnects in a row; the captured timer must receive exactly one schedule call
            // with a 30000 ms delay.
            disconnectListener.onDisconnect(mClient);
            disconnectListener.onDisconnect(mClient);

            ArgumentCaptor<TimerTask> timerTaskArgumentCaptor =
                ArgumentCaptor.forClass(TimerTask.class);
            verify(timer).schedule(timerTaskArgumentCaptor.capture(),
                eq(30000L));
            List<TimerTask> timerTasks = timerTaskArgumentCaptor.getAllValues();
            TimerTask timerTask = timerTasks.get(0);
            // Nothing is reported while the task has only been scheduled and has not yet run.
            verify(mAnalyticsService, never()).onEvent(AnalyticsEventType.ELECTRON_DOWN);
            // Even with the client channel reported open, running the scheduled task must report
            // ELECTRON_DOWN exactly once.
            when(mClient.isChannelOpen()).thenReturn(true);
            timerTask.run();
            verify(mAnalyticsService).onEvent(AnalyticsEventType.ELECTRON_DOWN);
            //Timer should be started only once since Electron is closed already
            Assertions.assertEquals(1, timerTasks.size());
        }
    }

    /**
     * Constructor mocking lasts only inside the try block, so the connector must be created and
     * started from inside prepareMocksCallback; closing the block restores the real constructors.
     */
    private void prepareMocks(PrepareMocksCallback prepareMocksCallback, SocketIOServerMockCallback socketIOServerMockCallback)
    {
        try (MockedConstruction<SocketIOServer> ignored = mockConstruction(SocketIOServer.class, (mock, context) ->
            {
                // Assigned before the callback runs, so the getNamespace stub applies to this new
                // instance.
                socketIOServer = mock;
                socketIOServerMockCallback.onSocketIOServerMocked();
            });

            MockedConstruction<ProcessBuilder> ignored1 =
            mockConstruction(ProcessBuilder.class, (mock, context) ->
            {
                processBuilder = mock;
                // Calls start on the fresh mock, which only records the call and launches no
                // process.
                processBuilder.start();
            }))
        {
            prepareMocksCallback.onMocksPrepared();
        }
    }

    /**
     * A no-argument callback, run while constructor mocking is active.
     */
    private interface PrepareMocksCallback
    {
        void onMocksPrepared();
    }

    /**
     * Called from inside the SocketIOServer construction callback, after the socketIOServer field
     * already points at the new mock.
     */
    private interface SocketIOServerMockCallback
    {
        void onSocketIOServerMocked();
    }

}

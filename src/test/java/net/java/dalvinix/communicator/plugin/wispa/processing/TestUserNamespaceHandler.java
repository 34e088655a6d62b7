/*
 * Tests UserNamespaceHandler by calling its register, get, update and status-change entry points
 * against mocked services and checking the calls, acks and events it produces. setUp replaces the
 * static accessors of ServiceUtils, WISPAActivator, ProtocolProviderActivator and
 * CallManagerActivator with Mockito static mocks before it builds the handler, so the handler
 * receives the mocked GlobalStatusService through a service callback. Most tests pack a serialized
 * protobuf message and an integer correlator into MultiTypeArgs and pass them to one handler
 * method. They then verify the status service, the ack sender, the connector or the BCM/ECM data
 * handler mocks. after closes every static mock so none of them reaches later tests on the same
 * thread.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.metaswitch.max.wispa.Presence;
import com.metaswitch.max.wispa.SettingsOuterClass;
import com.metaswitch.max.wispa.UserOuterClass;

import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.plugin.callmanager.CallManagerActivator;
import net.java.dalvinix.communicator.plugin.callmanager.CallManagerStatesEnum;
import net.java.dalvinix.communicator.plugin.callmanager.bcm.BCMDataHandler;
import net.java.dalvinix.communicator.plugin.callmanager.bcm.BCMStatusBar;
import net.java.dalvinix.communicator.plugin.callmanager.ecm.ECMDataHandler;
import net.java.dalvinix.communicator.plugin.callmanager.ecm.ECMStatusBar;
import net.java.dalvinix.communicator.plugin.callmanager.ecm.SimpleICM;
import net.java.dalvinix.communicator.plugin.wispa.PrepareWISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.PresenceConverter;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusEnum;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.osgi.framework.BundleContext;

@ExtendWith(MockitoExtension.class)
public class TestUserNamespaceHandler
{
    /**
     * Built again in setUp for each test, so no handler state carries from one test to the next.
     */
    private UserNamespaceHandler mHandler;
    /**
     * Not added to serviceMap; the handler receives it only through the callback in the
     * ServiceUtils.getService stub.
     */
    @Mock
    GlobalStatusService mGlobalStatusService;
    @Mock
    ResourceManagementService mResourceManagementService;
    @Mock
    CommPortalService mCommPortalService;
    @Mock
    ThreadingService mThreadingService;
    @Mock
    ConfigurationService mConfigService;
    @Mock
    ScopedConfigurationService mGlobalConfigService;
    @Mock
    BundleContext mBundleContext;
    /**
     * Created with mock() in setUp rather than by the extension; stubbed there to return mClient
     * for the USER namespace and the settings handler mock for SETTINGS.
     */
    ElectronAPIConnector mConnector;
    @Mock
    SocketIOClient mClient;
    @Mock
    AckRequest mAckSender;
    @Mock
    BCMDataHandler mBCMDataHandler;
    @Mock
    ECMDataHandler mECMDataHandler;
    /**
     * handleUpdate asks this mock for the call manager type, and the answer (BCM, ECM or NONE)
     * decides which data handler, if any, the update reaches.
     */
    @Mock
    SettingsNamespaceHandler mSettingsNamespaceHandler;

    /**
     * Static mocks apply to the current thread and stay active until closed, so each one opened in
     * setUp is closed in after.
     */
    private MockedStatic<ServiceUtils> serviceUtilsMockedStatic;
    private MockedStatic<WISPAActivator> wispaActivatorMockedStatic;
    private MockedStatic<ProtocolProviderActivator> protocolProviderActivatorMockedStatic;
    private MockedStatic<CallManagerActivator> callManagerActivatorMockedStatic;

    /**
     * Holds the service mocks that PrepareWISPAActivator.prepareMocks builds its WISPAActivator
     * static mock from.
     */
    private ServiceMap serviceMap;

    @BeforeEach
    public void setUp()
    {
        // Must run before prepareMocks, which reads serviceMap.
        initDependencies();
        // The returned static mock is kept so after can close it.
        wispaActivatorMockedStatic = PrepareWISPAActivator.prepareMocks(serviceMap);

        // Mocking the return of the ServiceUtils instance we create in the Handler constructor
        serviceUtilsMockedStatic = Mockito.mockStatic(ServiceUtils.class);
        protocolProviderActivatorMockedStatic = Mockito.mockStatic(ProtocolProviderActivator.class);
        callManagerActivatorMockedStatic = Mockito.mockStatic(CallManagerActivator.class);

        // Any getService call runs its third argument's callback at once with mGlobalStatusService
        // and returns null, so registration completes synchronously inside the call and the
        // handler can use the status service as soon as getService returns.
        serviceUtilsMockedStatic.when(() -> ServiceUtils.getService(any(), any(), any(ServiceUtils.ServiceCallback.class))).thenAnswer(invocationOnMock -> {
            ServiceUtils.ServiceCallback callback = invocationOnMock.getArgument(2);
            callback.onServiceRegistered(mGlobalStatusService);
            return null;
        });

        // Runs the submitted Runnable (argument index 1) on the calling thread, so work the
        // handler queues has finished before the test's verify calls; lenient because some tests
        // submit nothing.
        lenient().doAnswer(invocationOnMock -> {
            invocationOnMock.getArgument(1, Runnable.class).run();
            return null;
        }).when(mThreadingService).submit(anyString(), any());
        // The handler's static lookups of the resource and CommPortal services receive the same
        // mocks that are registered in serviceMap.
        protocolProviderActivatorMockedStatic.when(ProtocolProviderActivator::getResourceService).thenReturn(
                mResourceManagementService);
        callManagerActivatorMockedStatic.when(CallManagerActivator::getCommPortalService).thenReturn(mCommPortalService);

        lenient().when(mConfigService.global()).thenReturn(mGlobalConfigService);
        // Makes the client report an open channel for any code that checks it before sending.
        lenient().when(mClient.isChannelOpen()).thenReturn(true);

        mConnector = mock(ElectronAPIConnector.class);
        lenient().when(mConnector.getClient(WISPANamespace.USER)).thenReturn(mClient);
        lenient().when(mConnector.getHandler(WISPANamespace.SETTINGS)).thenReturn(mSettingsNamespaceHandler);
        // Constructed last so that every static and instance stub above is already in place when
        // the constructor runs.
        mHandler = new UserNamespaceHandler(mConnector);
    }

    /**
     * Registers five mocks in a fresh ServiceMap; the status service is left out because the
     * getService stub supplies it.
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();

        serviceMap.put(mThreadingService);
        serviceMap.put(mConfigService);
        serviceMap.put(mResourceManagementService);
        serviceMap.put(mCommPortalService);
        serviceMap.put(mBundleContext);
    }

    /**
     * Closing deregisters each static mock; an unclosed one would make a later mockStatic of the
     * same class on this thread fail.
     */
    @AfterEach
    public void after()
    {
        serviceUtilsMockedStatic.close();
        wispaActivatorMockedStatic.close();
        protocolProviderActivatorMockedStatic.close();
        callManagerActivatorMockedStatic.close();
    }

    /**
     * Expects the handler to ack with the literal "REGISTERED USER" and to store the calling
     * client on the connector under the handler's own namespace.
     */
    @Test
    public void testRegister()
    {
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        // An empty payload is enough here; only the correlator after it carries a value.
        argsList.add(new byte[0]);
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleRegister(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData("REGISTERED USER");
        verify(mConnector).setClient(mHandler.getNamespace(), mClient);
    }

    /**
     * The expected User is built with the state mapped through PresenceConverter, so the test
     * follows whatever value the converter gives for ONLINE rather than a fixed protobuf state.
     */
    @Test
    public void testHandleGet()
    {
        String customStatus = "Back in 15min";
        Presence.Status.Builder status =
                Presence.Status.newBuilder().setState(PresenceConverter.convertFromGlobalStatusEnum(GlobalStatusEnum.ONLINE)).setCustomStatus(customStatus);
        UserOuterClass.User user = UserOuterClass.User.newBuilder().setPresence(status).setCallManagerState(
                UserOuterClass.CallManagerState.CM_AVAILABLE_FOR_CALLS).build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        // The same User is sent as the request payload, but the stubs below supply the values the
        // reply is expected to contain.
        argsList.add(user.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        when(mGlobalStatusService.getGlobalStatus()).thenReturn(GlobalStatusEnum.ONLINE);
        when(mGlobalStatusService.getCustomStatus()).thenReturn(customStatus);
        // isDoNotDisturb false is paired with CM_AVAILABLE_FOR_CALLS in the expected message;
        // testNotifyDND pairs true with CM_DO_NOT_DISTURB.
        when(mGlobalStatusService.isDoNotDisturb()).thenReturn(false);

        mHandler.handleGet(mClient, multiTypeArgs, mAckSender);

        verify(mGlobalStatusService).getGlobalStatus();
        verify(mGlobalStatusService).getCustomStatus();
        verify(mGlobalStatusService).isDoNotDisturb();
        // A get is acked with no data; the user record arrives separately as a DATA event.
        verify(mAckSender).sendAckData();
        // Protobuf messages compare by field values, so this matches only if the handler builds a
        // User with the same presence, custom status and call manager state.
        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, user);
    }

    /**
     * A BUSY update with the BCM call manager: busy is set, DND is cleared, and the BCM top-level
     * state becomes DEFAULT.
     */
    @Test
    public void testHandleUpdateBusyPresenceBCM()
    {
        Presence.UpdateableStatus.Builder status =
                Presence.UpdateableStatus.newBuilder().setState(Presence.PresenceState.BUSY);
        UserOuterClass.UpdateableUser user =
                UserOuterClass.UpdateableUser.newBuilder().setPresence(status).build();
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(user.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        // try-with-resources closes the BCMDataHandler static mock when the test ends; getInstance
        // returns mBCMDataHandler for any status bar argument, null included.
        try (MockedStatic<BCMDataHandler> bcmDataHandlerMockedStatic = mockStatic(BCMDataHandler.class))
        {
            bcmDataHandlerMockedStatic.when(() -> BCMDataHandler.getInstance((BCMStatusBar) any())).thenReturn(
                    mBCMDataHandler);
            // Not lenient, so strict stubbing fails the test if handleUpdate never asks for the
            // call manager type.
            when(mSettingsNamespaceHandler.getCallManagerType()).thenReturn(
                    SettingsOuterClass.CallManagerType.BCM);

            mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

            verify(mSettingsNamespaceHandler).getCallManagerType();
            verify(mGlobalStatusService).setBusy(true);
            verify(mGlobalStatusService).setDoNotDisturbEnabled(false);
            // The message sets no custom status, so its field holds the protobuf default; the
            // handler must not push that default onto the status service.
            verify(mGlobalStatusService, never()).setCustomStatus("");
            verify(mBCMDataHandler).setCallManagerTopLevel(CallManagerStatesEnum.DEFAULT);
        }
    }

    /**
     * A DO_NOT_DISTURB update with BCM enables DND and moves the BCM top level to its DND state;
     * busy is not checked.
     */
    @Test
    public void testHandleUpdateDNDPresenceBCM()
    {
        Presence.UpdateableStatus.Builder status =
                Presence.UpdateableStatus.newBuilder().setState(Presence.PresenceState.DO_NOT_DISTURB);
        UserOuterClass.UpdateableUser user =
                UserOuterClass.UpdateableUser.newBuilder().setPresence(status).build();
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(user.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        try (MockedStatic<BCMDataHandler> bcmDataHandlerMockedStatic = mockStatic(BCMDataHandler.class))
        {
            bcmDataHandlerMockedStatic.when(() -> BCMDataHandler.getInstance((BCMStatusBar) any())).thenReturn(
                    mBCMDataHandler);
            when(mSettingsNamespaceHandler.getCallManagerType()).thenReturn(
                    SettingsOuterClass.CallManagerType.BCM);

            mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

            verify(mSettingsNamespaceHandler).getCallManagerType();
            verify(mGlobalStatusService).setDoNotDisturbEnabled(true);
            verify(mGlobalStatusService, never()).setCustomStatus("");
            // The protobuf DND state maps to CallManagerStatesEnum.DND on the BCM side.
            verify(mBCMDataHandler).setCallManagerTopLevel(CallManagerStatesEnum.DND);
        }
    }

    /**
     * Same BUSY case as the BCM test, but ECM takes SimpleICM profiles instead of
     * CallManagerStatesEnum values.
     */
    @Test
    public void testHandleUpdateBusyPresenceECM()
    {
        Presence.UpdateableStatus.Builder status =
                Presence.UpdateableStatus.newBuilder().setState(Presence.PresenceState.BUSY);
        UserOuterClass.UpdateableUser user =
                UserOuterClass.UpdateableUser.newBuilder().setPresence(status).build();
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(user.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        // Only ECMDataHandler is mocked statically here; with the type stubbed as ECM the BCM
        // branch is not expected to run.
        try (MockedStatic<ECMDataHandler> ecmDataHandlerMockedStatic = mockStatic(ECMDataHandler.class))
        {
            ecmDataHandlerMockedStatic.when(() -> ECMDataHandler.getInstance((ECMStatusBar) any())).thenReturn(
                    mECMDataHandler);
            when(mSettingsNamespaceHandler.getCallManagerType()).thenReturn(
                    SettingsOuterClass.CallManagerType.ECM);

            mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

            verify(mSettingsNamespaceHandler).getCallManagerType();
            verify(mGlobalStatusService).setBusy(true);
            verify(mGlobalStatusService).setDoNotDisturbEnabled(false);
            verify(mGlobalStatusService, never()).setCustomStatus("");
            verify(mECMDataHandler).setCallManagerTopLevel(SimpleICM.SimpleICMProfile.DEFAULT);
        }
    }

    /**
     * A DO_NOT_DISTURB update with ECM enables DND and moves the ECM top level to
     * SimpleICMProfile.DND.
     */
    @Test
    public void testHandleUpdateDNDPresenceECM()
    {
        Presence.UpdateableStatus.Builder status =
                Presence.UpdateableStatus.newBuilder().setState(Presence.PresenceState.DO_NOT_DISTURB);
        UserOuterClass.UpdateableUser user =
                UserOuterClass.UpdateableUser.newBuilder().setPresence(status).build();
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(user.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        try (MockedStatic<ECMDataHandler> ecmDataHandlerMockedStatic = mockStatic(ECMDataHandler.class))
        {
            ecmDataHandlerMockedStatic.when(() -> ECMDataHandler.getInstance((ECMStatusBar) any())).thenReturn(
                    mECMDataHandler);
            when(mSettingsNamespaceHandler.getCallManagerType()).thenReturn(
                    SettingsOuterClass.CallManagerType.ECM);

            mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

            verify(mSettingsNamespaceHandler).getCallManagerType();
            verify(mGlobalStatusService).setDoNotDisturbEnabled(true);
            verify(mGlobalStatusService, never()).setCustomStatus("");
            verify(mECMDataHandler).setCallManagerTopLevel(SimpleICM.SimpleICMProfile.DND);
        }
    }

    /**
     * An ONLINE update with no call manager clears both busy and DND and leaves both data handler
     * mocks untouched.
     */
    @Test
    public void testHandleUpdateOnlinePresenceNoCM()
    {
        // Stubbed before the message is built; order does not matter because the value is read
        // only inside handleUpdate.
        when(mSettingsNamespaceHandler.getCallManagerType()).thenReturn(
                SettingsOuterClass.CallManagerType.NONE);
        Presence.UpdateableStatus.Builder status =
                Presence.UpdateableStatus.newBuilder().setState(Presence.PresenceState.ONLINE);
        UserOuterClass.UpdateableUser user =
                UserOuterClass.UpdateableUser.newBuilder().setPresence(status).build();
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(user.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        verify(mSettingsNamespaceHandler).getCallManagerType();
        verify(mGlobalStatusService).setBusy(false);
        verify(mGlobalStatusService).setDoNotDisturbEnabled(false);
        verify(mGlobalStatusService, never()).setCustomStatus("");
        // No static mock of either data handler is opened in this test, so these checks confirm
        // only that neither mock instance received a DEFAULT top level.
        verify(mBCMDataHandler, never()).setCallManagerTopLevel(CallManagerStatesEnum.DEFAULT);
        verify(mECMDataHandler, never()).setCallManagerTopLevel(SimpleICM.SimpleICMProfile.DEFAULT);
    }

    /**
     * An update carrying only a custom status, with the state left at its default, must apply the
     * text and call none of the presence setters.
     */
    @Test
    public void testHandleUpdateCustomStatus()
    {
        String customStatus = "On holiday for 2 weeks";
        Presence.UpdateableStatus.Builder status =
                Presence.UpdateableStatus.newBuilder().setCustomStatus(customStatus);
        UserOuterClass.UpdateableUser user =
                UserOuterClass.UpdateableUser.newBuilder().setPresence(status).build();
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(user.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        verify(mGlobalStatusService).setCustomStatus(customStatus);
        // Checked with false, which an unset state would most plausibly map to; each setter is
        // verified never to be called with that value.
        verify(mGlobalStatusService, never()).setDoNotDisturbEnabled(false);
        verify(mGlobalStatusService, never()).setBusy(false);
        verify(mGlobalStatusService, never()).setInMeeting(false);
    }

    /**
     * onStatusChanged pushes the current user record as a DATA event without any request, so there
     * is no client, arguments or ack sender to pass.
     */
    @Test
    public void testNotifyDND()
    {
        Presence.Status.Builder status =
                Presence.Status.newBuilder().setState(PresenceConverter.convertFromGlobalStatusEnum(GlobalStatusEnum.DO_NOT_DISTURB)).setCustomStatus("");
        UserOuterClass.User user = UserOuterClass.User.newBuilder().setPresence(status).setCallManagerState(
                UserOuterClass.CallManagerState.CM_DO_NOT_DISTURB).build();

        // These three stubs give the whole of the expected message: the global status, the custom
        // status text and the DND flag behind CM_DO_NOT_DISTURB.
        when(mGlobalStatusService.getGlobalStatus()).thenReturn(GlobalStatusEnum.DO_NOT_DISTURB);
        when(mGlobalStatusService.getCustomStatus()).thenReturn("");
        when(mGlobalStatusService.isDoNotDisturb()).thenReturn(true);

        mHandler.onStatusChanged();

        // Each getter is verified to have been called exactly once, Mockito's default count for
        // verify.
        verify(mGlobalStatusService).getGlobalStatus();
        verify(mGlobalStatusService).getCustomStatus();
        verify(mGlobalStatusService).isDoNotDisturb();
        // No ack is checked because no request started this event.
        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, user);
    }
}

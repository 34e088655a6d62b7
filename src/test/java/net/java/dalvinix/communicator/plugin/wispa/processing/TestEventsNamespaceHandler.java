/*
 * Unit tests for EventsNamespaceHandler. Each test builds the protobuf Events message it expects,
 * calls one handler entry point, and checks that the mocked ElectronAPIConnector received exactly
 * that message on the EVENTS namespace with the MOTION or NOTION action. Setup puts the mocked
 * services into a ServiceMap and passes it to PrepareWISPAActivator, which returns a static mock
 * of WISPAActivator that must be closed after every test. Threading-service submissions run
 * inline, so asynchronous work finishes before verification. The conference tests check which
 * conference service holds the failure listener as the activator's answer changes.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.metaswitch.max.wispa.Events;
import com.metaswitch.max.wispa.Messaging;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.plugin.conference.ConferenceEducationType;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorInfo;
import net.java.dalvinix.communicator.plugin.wispa.PrepareWISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateDownloadState;
import net.java.dalvinix.communicator.service.update.UpdateInfo;
import net.java.dalvinix.communicator.service.update.UpdateProgressInformation;
import net.java.dalvinix.communicator.service.update.UpdateState;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPANotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPANotionType;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;
import org.osgi.framework.BundleContext;

@ExtendWith(MockitoExtension.class)
public class TestEventsNamespaceHandler
{
    private EventsNamespaceHandler mHandler;

    @Mock
    ConfigurationService mConfigService;

    @Mock
    ScopedConfigurationService mGlobalConfigService;

    @Mock
    ConferenceService mConferenceService;

    /**
     * Not put in the service map; the handler can only reach it after testOnConferenceChanged
     * restubs WISPAActivator.getConferenceService.
     */
    @Mock
    ConferenceService mLegacyConferenceService;

    @Mock
    ThreadingService mThreadingService;

    /**
     * Created with mock() in setUp, so its getClient stub exists before the handler is built.
     */
    ElectronAPIConnector mConnector;

    @Mock
    SocketIOClient mClient;

    @Mock
    AckRequest mAckSender;

    @Mock
    BundleContext mBundleContext;

    @Mock
    PropertyChangeEvent mPropertyChangeEvent;

    /**
     * A static mock stays active on the thread until closed; a second one for the same class on
     * that thread would fail, so after() must close it.
     */
    private MockedStatic<WISPAActivator> wispaActivatorMockedStatic;

    /**
     * The update test uses this one value for both the current and the latest version.
     */
    private static final String VERSION_STRING = "3.10.00";

    private ServiceMap serviceMap;

    @BeforeEach
    public void setUp()
    {
        initDependencies();

        // Must come after initDependencies, because the static mock is prepared from the filled
        // serviceMap.
        wispaActivatorMockedStatic = PrepareWISPAActivator.prepareMocks(serviceMap);

        // Runs the Runnable passed as the second argument on the test thread. For example,
        // submit("name", task) runs task at once, so its effects can be verified straight after
        // the handler call.
        lenient().doAnswer(invocationOnMock -> {
            ((Runnable) invocationOnMock.getArgument(1)).run();
            return null;
        }).when(mThreadingService).submit(anyString(), any());

        // Gives code that reads global configuration a mock instead of null.
        lenient().when(mConfigService.global()).thenReturn(mGlobalConfigService);

        // Makes the client look connected to any code that checks the channel first.
        lenient().when(mClient.isChannelOpen()).thenReturn(true);
        mConnector = mock(ElectronAPIConnector.class);

        lenient().when(mConnector.getClient(WISPANamespace.EVENTS)).thenReturn(mClient);

        // Built last so every stub above is already in place when the constructor runs.
        mHandler = new EventsNamespaceHandler(mConnector);
    }

    private void initDependencies()
    {
        // The legacy conference service is left out here.
        serviceMap = new ServiceMap();
        serviceMap.put(mThreadingService);
        serviceMap.put(mConfigService);
        serviceMap.put(mConferenceService);
        serviceMap.put(mBundleContext);
    }

    @AfterEach
    public void after()
    {
        // Releases the static WISPAActivator mock so the next test's setUp can create it again.
        wispaActivatorMockedStatic.close();
    }

    @Test
    public void testRegister()
    {
        //Prepare
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;

        // Register arguments are an empty byte payload followed by the correlator, here 1.
        argsList.add(new byte[0]);
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        //Execute
        mHandler.handleRegister(mClient, multiTypeArgs, mAckSender);

        //Verify
        verify(mAckSender).sendAckData("REGISTERED EVENTS");
        // The handler is expected to store the registering client under its own namespace.
        verify(mConnector).setClient(mHandler.getNamespace(), mClient);
    }

    /**
     * ErrorInfo's third argument is null, and the expected proto sets no field for it. Only title,
     * text, button text, dismiss action and icon must carry across, with the ErrorDialog enums
     * mapped to the Events enums of the same names.
     */
    @Test
    public void testSendErrorMotion()
    {
        //Prepare
        Events.EventsMotion eventsMotion = Events.EventsMotion.newBuilder()
            .setError(Events.Error.newBuilder()
                .setTitle("Error")
                .setText("Error text")
                .setButtonText("Error button text")
                .setDismissAction(Events.OnDismiss.FORCE_EXIT)
                .setIcon(Events.Icon.ERROR_ICON))
            .build();

        //Execute
        mHandler.notifyEventsMotion(new WISPAMotion(WISPAMotionType.ERROR, new ErrorInfo("Error", "Error text",
            null, "Error button text",
            ErrorDialog.OnDismiss.FORCE_EXIT,
            ErrorDialog.Icon.ERROR_ICON)));

        //Verify
        verify(mConnector).sendEvent(WISPANamespace.EVENTS, WISPAAction.MOTION, eventsMotion);
    }

    /**
     * The internal SSO_LOGIN_SUCCESSFUL type is expected to map to the proto's
     * MICROSOFT_LOGIN_SUCCESSFUL.
     */
    @Test
    public void testSendConferenceEducationMotion()
    {
        //Prepare
        Events.EventsMotion eventsMotion = Events.EventsMotion.newBuilder()
            .setTeamsEducation(Events.TeamsEducation.newBuilder()
                .setType(Events.TeamsEducationType.MICROSOFT_LOGIN_SUCCESSFUL))
            .build();

        //Execute
        mHandler.notifyEventsMotion(new WISPAMotion(WISPAMotionType.CONFERENCING_EDUCATION, ConferenceEducationType.SSO_LOGIN_SUCCESSFUL));

        //Verify
        verify(mConnector).sendEvent(WISPANamespace.EVENTS, WISPAAction.MOTION, eventsMotion);
    }

    /**
     * Same error content as the motion test, but a notion must produce an EventsNotion sent with
     * the NOTION action rather than MOTION.
     */
    @Test
    public void testSendErrorNotion()
    {
        //Prepare
        Events.EventsNotion eventsNotion = Events.EventsNotion.newBuilder()
            .setError(Events.Error.newBuilder()
                .setTitle("Error")
                .setText("Error text")
                .setButtonText("Error button text")
                .setDismissAction(Events.OnDismiss.FORCE_EXIT)
                .setIcon(Events.Icon.ERROR_ICON))
            .build();


        //Execute
        mHandler.notifyEventsNotion(new WISPANotion(WISPANotionType.ERROR, new ErrorInfo("Error", "Error text",
            null, "Error button text",
            ErrorDialog.OnDismiss.FORCE_EXIT,
            ErrorDialog.Icon.ERROR_ICON)));

        //Verify
        verify(mConnector).sendEvent(WISPANamespace.EVENTS, WISPAAction.NOTION, eventsNotion);
    }

    /**
     * UPDATE_INFO carries both version strings and the update state unchanged into
     * Events.UpdateInfo.
     */
    @Test
    public void testSendUpdateInfo()
    {
        //Prepare
        Events.EventsMotion eventsMotion = Events.EventsMotion.newBuilder()
            .setUpdateInfo(Events.UpdateInfo.newBuilder()
                .setCurrentVersion(VERSION_STRING)
                .setLatestVersion(VERSION_STRING)
                .setUpdateState(Events.UpdateState.UPDATE_OPTIONAL))
            .build();

        //Execute
        mHandler.notifyEventsMotion(new WISPAMotion(WISPAMotionType.UPDATE_INFO, new UpdateInfo(VERSION_STRING, VERSION_STRING, UpdateState.UPDATE_OPTIONAL)));

        //Verify
        verify(mConnector).sendEvent(WISPANamespace.EVENTS, WISPAAction.MOTION, eventsMotion);
    }

    /**
     * The long values 1000L and 10L become the size and transferred size; both the download state
     * and the update state map by name.
     */
    @Test
    public void testSendUpdateProgressInfo()
    {
        //Prepare
        Events.EventsMotion eventsMotion = Events.EventsMotion.newBuilder()
            .setUpdateProgressInfo(Events.UpdateProgressInfo.newBuilder()
                .setSize(1000)
                .setTransferredSize(10)
                .setUpdateDownloadState(Events.UpdateDownloadState.UPDATE_DOWNLOAD_IN_PROGRESS)
                .setUpdateState(Events.UpdateState.UPDATE_OPTIONAL))
            .build();

        //Execute
        mHandler.notifyEventsMotion(new WISPAMotion(WISPAMotionType.UPDATE_PROGRESS_INFO, new UpdateProgressInformation(1000L, 10L, UpdateDownloadState.UPDATE_DOWNLOAD_IN_PROGRESS, UpdateState.UPDATE_OPTIONAL)));

        //Verify
        verify(mConnector).sendEvent(WISPANamespace.EVENTS, WISPAAction.MOTION, eventsMotion);
    }

    @Test
    public void testOnInviteRejection()
    {
        //Prepare
        String chatAddress = "testChatAddress";
        // A rejection is reported as a MeetingFailure with cause REJECTION, and the chat address
        // becomes the other party.
        Events.MeetingFailure failure = Events.MeetingFailure.newBuilder()
            .setCause(Events.FailureCause.REJECTION)
            .setOtherParty(Messaging.ChatAddress.newBuilder()
                .setValue(chatAddress))
            .build();

        // The failure is wrapped in an EventsMotion and sent with the MOTION action.
        Events.EventsMotion motion = Events.EventsMotion.newBuilder()
            .setMeetingFailure(failure)
            .build();

        //Execute
        mHandler.onInviteRejection(chatAddress);

        //Verify
        verify(mConnector).sendEvent(WISPANamespace.EVENTS, WISPAAction.MOTION, motion);
    }

    @Test
    public void testOnInviteFailure()
    {
        //Prepare
        String chatAddress = "testChatAddress";
        // Same shape as the rejection case, but the cause must be INVITE_FAILURE.
        Events.MeetingFailure failure = Events.MeetingFailure.newBuilder()
                .setCause(Events.FailureCause.INVITE_FAILURE)
                .setOtherParty(Messaging.ChatAddress.newBuilder()
                        .setValue(chatAddress))
                .build();

        Events.EventsMotion motion = Events.EventsMotion.newBuilder()
                .setMeetingFailure(failure)
                .build();

        //Execute
        mHandler.onInviteFailure(chatAddress);

        //Verify
        verify(mConnector).sendEvent(WISPANamespace.EVENTS, WISPAAction.MOTION, motion);
    }

    /**
     * The event mock has no stubbed values, so only the side effect is checked: the
     * conference-failure listener is attached to the service the activator returns, which here is
     * mConferenceService.
     */
    @Test
    public void testOnLicenceStatusChange()
    {
        //Execute
        mHandler.onLicenceStatusChange(mPropertyChangeEvent);

        //Verify
        verify(mConferenceService).addConferenceFailureListener(any());
    }

    /**
     * A conference setup change is expected to attach the listener in the same way as a licence
     * change.
     */
    @Test
    public void testOnConferenceSetupChange()
    {
        //Execute
        mHandler.onConferenceSetupChange(mPropertyChangeEvent);

        //Verify
        verify(mConferenceService).addConferenceFailureListener(any());
    }

    /**
     * The first call attaches the listener to mConferenceService. After the activator's answer
     * changes, a second call must detach it there and attach it to the new service.
     */
    @Test
    public void testOnConferenceChanged()
    {
        // Prepare
        mHandler.onConferenceSetupChange(mPropertyChangeEvent);

        // Verify the listener is not moved to the legacy conference service yet
        verify(mConferenceService, never()).removeConferenceFailureListener(any());
        // While the activator still returns the same service, nothing is moved.
        verify(mLegacyConferenceService, never()).addConferenceFailureListener(any());

        // From here on, getConferenceService answers with the other service, as if the conference
        // setup had switched.
        wispaActivatorMockedStatic.when(WISPAActivator::getConferenceService).thenReturn(mLegacyConferenceService);

        // Execute again
        mHandler.onConferenceSetupChange(mPropertyChangeEvent);

        // Verify we now set the listener to the new conference service
        verify(mConferenceService).removeConferenceFailureListener(any());
        // The listener now lives only on the service the activator currently returns.
        verify(mLegacyConferenceService).addConferenceFailureListener(any());
    }
}

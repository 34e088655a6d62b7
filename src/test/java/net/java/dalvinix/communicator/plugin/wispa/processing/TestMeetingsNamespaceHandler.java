/*
 * Unit tests for MeetingsNamespaceHandler, driven through mocked static activator accessors and a
 * mocked ElectronAPIConnector. setUp opens the static mocks and then builds the handler. It then
 * captures the callback the handler gave to ServiceUtils.getServices and fires it by hand, and
 * builds the expected meeting lists. Most tests first call registerOSGIService to push SIP and
 * Jabber provider registrations through serviceChanged. They then pass protobuf bytes plus a
 * correlator, wrapped in MultiTypeArgs, to a handle method and verify the ack and the resulting
 * ConferenceService calls or connector events. after closes every static mock so the next test on
 * the same thread can open them again.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.metaswitch.max.wispa.Contacts;
import com.metaswitch.max.wispa.Meetings;
import com.metaswitch.max.wispa.Messaging;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import net.java.dalvinix.communicator.impl.protocol.sip.CallSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.OperationSetBasicTelephonySipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.SipActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.media.MediaAwareCallConference;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Hasher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;

@ExtendWith(MockitoExtension.class)
public class TestMeetingsNamespaceHandler
{
    /**
     * Handler under test, rebuilt in every setUp so listener registrations and captured callbacks
     * never carry across tests.
     */
    private MeetingsNamespaceHandler mHandler;

    /**
     * Namespace expected in the constructor's event-listener registration and in setClient during
     * register.
     */
    private static WISPANamespace NAMESPACE = WISPANamespace.MEETINGS;

    /**
     * Holds the contact set captured from createOrAdd in the two-remote-party test, so its size
     * and iteration order can be asserted.
     */
    private Set<MetaContact> mCapturedContacts;

    /**
     * Uid placed in mCurrentMeetingList and returned from getConfId when a test needs a meeting to
     * be in progress.
     */
    private String CONF_ID = "ConfID";

    /**
     * Expected DATA_LIST payload when a conference is active: one Meeting whose uid is CONF_ID.
     * Connector verifications compare it by protobuf value equality, so the handler's freshly
     * built list matches when the content is equal.
     */
    private Meetings.MeetingList mCurrentMeetingList;
    /**
     * Expected DATA_LIST payload when getConfId reports no conference: a MeetingList with no
     * entries.
     */
    private Meetings.MeetingList mEmptyMeetingList;

    // Passed to the handler as a parameter, so created as a plain mock
    ElectronAPIConnector mConnector;

    // Mocks for mockito injection
    @Mock
    SocketIOClient mClient;

    /**
     * Receives the handler's acknowledgement; tests check either the bare sendAckData() or the
     * register string.
     */
    @Mock
    AckRequest mAckSender;

    /**
     * Returned by WISPAActivator.getBundleContext; the handler registers its service listener on
     * it and looks up providers through it.
     */
    @Mock
    BundleContext mBundleContext;

    /**
     * SIP provider returned by getService; its telephony operation set is mOpSet, which the uplift
     * test uses to resolve a call id.
     */
    @Mock
    ProtocolProviderService mProviderSip;

    /**
     * Jabber provider, registered second; its account id supplies the unique id used to resolve
     * chat addresses into meta contacts.
     */
    @Mock
    ProtocolProviderService mProviderJabber;

    /**
     * Both registration events report REGISTERED and share mServiceReference, so the handler tells
     * the two providers apart only by the order of getService results.
     */
    @Mock
    ServiceEvent mServiceEventRegisterSip;

    @Mock
    ServiceEvent mServiceEventRegisterJabber;

    OperationSetBasicTelephonySipImpl mOpSet;

    /**
     * Conference returned by mCall.getConference; the uplift test expects createOrAdd to receive
     * exactly this object.
     */
    MediaAwareCallConference mCallConference;

    @Mock
    ConferenceService mConferenceService;

    /**
     * Second conference service that testOnConferenceChanged swaps into
     * WISPAActivator.getConferenceService, to check that the ringing listener moves from the old
     * service to the new one.
     */
    @Mock
    ConferenceService mLegacyConferenceService;

    @Mock
    MetaContactListService mContactListService;

    @Mock
    ConfigurationService mConfigurationService;

    @Mock
    MetaContact mMetaContact1;

    @Mock
    MetaContact mMetaContact2;

    @Mock
    AccountID mAccountID;

    @Mock
    ScopedConfigurationService mGlobalConfig;

    @Mock
    ScopedConfigurationService mUserConfig;

    @Mock
    ResourceManagementService mResourcesService;

    @Mock
    ServiceReference                   mServiceReference;
    @Mock
    Bundle                             mBundle;

    @Mock
    PropertyChangeEvent mPropertyChangeEvent;

    /**
     * Call that mOpSet.getCall returns for "CallID1" in the uplift test.
     */
    CallSipImpl mCall;

    /**
     * Each static mock is bound to the thread that opened it and must be closed in after; opening
     * the same class again while one is still open fails.
     */
    MockedStatic<WISPAActivator> wispaActivatorMockedStatic;
    MockedStatic<SipActivator> sipActivatorMockedStatic;
    MockedStatic<ProtocolProviderActivator> protocolProviderActivatorMockedStatic;
    MockedStatic<ServiceUtils> serviceUtilsMockedStatic;
    MockedStatic<ConfigurationUtils> configurationUtilsMockedStatic;
    MockedStatic<UtilActivator> utilActivatorMockedStatic;

    /**
     * Static mocks must be in place before the handler is constructed, because the constructor
     * reaches the activators and ServiceUtils statically.
     */
    @BeforeEach
    public void setUp() throws InvalidSyntaxException {

        // While this static mock is open, any WISPAActivator static method not stubbed below
        // returns Mockito's default (null, false or zero).
        wispaActivatorMockedStatic = Mockito.mockStatic(WISPAActivator.class);

        // A MockThreadingService instance is supplied as the threading service the handler obtains
        // from WISPAActivator.
        wispaActivatorMockedStatic.when(WISPAActivator::getThreadingService).thenReturn(new MockThreadingService());
        wispaActivatorMockedStatic.when(WISPAActivator::getConferenceService).thenReturn(mConferenceService);
        wispaActivatorMockedStatic.when(WISPAActivator::getMetaContactListService).thenReturn(mContactListService);
        // The same ConfigurationService mock is returned by the WISPA, SIP and util activators, so
        // the global and user stubs below apply whichever activator the code reaches.
        wispaActivatorMockedStatic.when(WISPAActivator::getConfigurationService).thenReturn(mConfigurationService);

        sipActivatorMockedStatic = Mockito.mockStatic(SipActivator.class);

        sipActivatorMockedStatic.when(SipActivator::getConfigurationService).thenReturn(mConfigurationService);

        protocolProviderActivatorMockedStatic = Mockito.mockStatic(ProtocolProviderActivator.class);

        protocolProviderActivatorMockedStatic.when(ProtocolProviderActivator::getResourceService).thenReturn(mResourcesService);

        utilActivatorMockedStatic = Mockito.mockStatic(UtilActivator.class);

        utilActivatorMockedStatic.when(UtilActivator::getConfigurationService).thenReturn(mConfigurationService);
        utilActivatorMockedStatic.when(UtilActivator::getResources).thenReturn(mResourcesService);

        // Lenient, because only some code paths ask for the global or user scope and strict
        // stubbing would otherwise fail the tests that never do.
        Mockito.lenient().when(mConfigurationService.global()).thenReturn(mGlobalConfig);
        Mockito.lenient().when(mConfigurationService.user()).thenReturn(mUserConfig);

        // Mock the bundle context (used to getService)
        wispaActivatorMockedStatic.when(WISPAActivator::getBundleContext).thenReturn(mBundleContext);

        serviceUtilsMockedStatic = Mockito.mockStatic(ServiceUtils.class);

        configurationUtilsMockedStatic = Mockito.mockStatic(ConfigurationUtils.class);

        // A single-element array whose entry is null gives lookups a non-empty result; getService
        // is stubbed with any(), so the null reference still yields mProviderSip.
        ServiceReference<?>[] references = new ServiceReference[]{null};

        Mockito.lenient().when(mBundleContext.getServiceReferences(Mockito.anyString(), Mockito.eq((String) null)))
                .thenReturn(references);

        // Default provider for any service lookup before registerOSGIService replaces it with a
        // SIP-then-Jabber sequence.
        Mockito.lenient().when(mBundleContext.getService(Mockito.any())).thenReturn(mProviderSip);

        Mockito.lenient().when(mProviderSip.getProtocolName()).thenReturn("SIP");

        // Mock the operation set to get calls
        Mockito.lenient().when(mProviderSip.getOperationSet(OperationSetBasicTelephony.class))
                .thenReturn(mOpSet);

        // The open channel makes the connector's client look usable to code that checks it before
        // sending.
        Mockito.lenient().when(mClient.isChannelOpen()).thenReturn(true);

        // As this is also a parameter, create just a mock
        mConnector = Mockito.mock(ElectronAPIConnector.class);

        // Make one client register and use it in further calls
        Mockito.lenient().when(mConnector.getClient(WISPANamespace.MEETINGS)).thenReturn(mClient);
        Mockito.lenient().when(mClient.isChannelOpen()).thenReturn(true);

        // The call, conference and operation set are plain mocks, created before the handler so
        // that later stubbing can return them.
        mCall = Mockito.mock(CallSipImpl.class);

        mCallConference = Mockito.mock(MediaAwareCallConference.class);
        mOpSet = Mockito.mock(OperationSetBasicTelephonySipImpl.class);

        // The constructor registers the CREATE listener and a bundle service listener, and calls
        // ServiceUtils.getServices; testHandlerCreation checks the first two.
        mHandler = new MeetingsNamespaceHandler(mConnector);

        // Capture the listener so it can be registered, which enables tests that depend on OSGI services e.g. ProtocolProviderService

        ArgumentCaptor<ServiceUtils.MultiServiceCallback> argumentCaptor = ArgumentCaptor.forClass(ServiceUtils.MultiServiceCallback.class);

        // verify both asserts that the constructor called getServices with this bundle context
        // and, through the captor, retrieves the MultiServiceCallback the handler passed.
        serviceUtilsMockedStatic.verify(() -> ServiceUtils.getServices(Mockito.eq(mBundleContext), Mockito.any(), argumentCaptor.capture()));

        // Invokes the captured callback as if every required OSGi service had appeared, which is
        // what the real ServiceUtils would trigger.
        argumentCaptor.getValue().onServicesRegistered();

        // Builds the expected list once per test; the handler builds its own, and equality depends
        // only on the uid field here.
        Meetings.Meeting.Builder newMeeting = Meetings.Meeting.newBuilder()
                                             .setUid(CONF_ID);
        mCurrentMeetingList = Meetings.MeetingList.newBuilder()
                                    .addMeeting(newMeeting)
                                    .build();

        mEmptyMeetingList = Meetings.MeetingList.newBuilder().build();

        // Set a salt for hashing
        Hasher.setSalt("1234567890");

    }

    /**
     * Runs even when a test fails, so the static mocks are always released.
     */
    @AfterEach
    public void after()
    {
        // Undo the salt
        Hasher.setSalt("");

        // Each open MockedStatic must be closed; a leaked one makes the next mockStatic of the
        // same class on this thread throw.
        wispaActivatorMockedStatic.close();
        sipActivatorMockedStatic.close();
        protocolProviderActivatorMockedStatic.close();
        serviceUtilsMockedStatic.close();
        configurationUtilsMockedStatic.close();
        utilActivatorMockedStatic.close();

    }

    /**
     * Simulates two providers registering, SIP first and then Jabber. Call it before stubbing
     * account ids or contacts that the handler reads from the Jabber provider.
     */
    private void registerOSGIService()
    {
        // Non-lenient stubs: under strict stubbing every one must be consumed by the handler,
        // which the tests calling this helper rely on.
        Mockito.when(mServiceReference.getBundle()).thenReturn(mBundle);
        // Consecutive stubbing: the first getService returns mProviderSip and every later call
        // returns mProviderJabber. The two serviceChanged calls at the end must therefore stay in
        // this order.
        Mockito.when(mBundleContext.getService(Mockito.any()))
                .thenReturn(mProviderSip, new Object[]{mProviderJabber});

        Mockito.when(mProviderSip.getProtocolName()).thenReturn("SIP");
        Mockito.when(mProviderJabber.getProtocolName()).thenReturn("Jabber");

        // Only REGISTERED events are simulated; no test here exercises unregistering.
        Mockito.when(mServiceEventRegisterSip.getType()).thenReturn(ServiceEvent.REGISTERED);
        Mockito.when(mServiceEventRegisterJabber.getServiceReference()).thenReturn(mServiceReference);
        Mockito.when(mServiceEventRegisterSip.getServiceReference()).thenReturn(mServiceReference);
        Mockito.when(mServiceEventRegisterJabber.getType()).thenReturn(ServiceEvent.REGISTERED);

        // Re-stubs the operation set now that mOpSet refers to the mock created in setUp.
        Mockito.when(mProviderSip.getOperationSet(OperationSetBasicTelephony.class))
       .thenReturn(mOpSet);

        // The Jabber account's unique id, stubbed per test as "accountID", is the second argument
        // of every findMetaContactByContact stub.
        Mockito.when(mProviderJabber.getAccountID()).thenReturn(mAccountID);

        // Lenient, since not every test path asks whether the Jabber provider is registered.
        Mockito.lenient().when(mProviderJabber.getRegistrationState()).thenReturn(RegistrationState.REGISTERED);

        // Push through a service register for the SIP provider
        mHandler.serviceChanged(mServiceEventRegisterSip);
        // Push through a service register for the Jabber provider
        mHandler.serviceChanged(mServiceEventRegisterJabber);
    }

    /**
     * Needs no registration: it checks only what the constructor did during setUp.
     */
    @Test
    public void testHandlerCreation()
    {
        // On creation a CREATE listener should be added for this namespace and a service listener registered
        Mockito.verify(mConnector, Mockito.times(1))
                .addEventListener(Mockito.eq(NAMESPACE),
                        Mockito.eq(WISPAAction.CREATE),
                        Mockito.any());

        // The constructor registers one service listener on the bundle context, which is how
        // serviceChanged later receives provider events.
        Mockito.verify(mBundleContext, Mockito.times(1))
                .addServiceListener(Mockito.any());

    }

    /**
     * A register request carries an empty payload; the handler must ack with the fixed string and
     * store mClient as the MEETINGS client on the connector.
     */
    @Test
    public void testWISPARegister()
    {
        // Every request is a two-element MultiTypeArgs: the serialized protobuf payload first,
        // then the integer correlator.
        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(new byte[0]);

        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleRegister(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender, Mockito.times(1)).sendAckData("REGISTERED MEETINGS");

        Mockito.verify(mConnector, Mockito.times(1)).setClient(NAMESPACE, mClient);
    }

    /**
     * Uplift path: the meeting names an existing call id, so the handler must resolve it through
     * mOpSet, take that call's conference, and pass it to createOrAdd along with the resolved
     * contacts.
     */
    @Test
    public void testHandleUpliftToMeetingFromCall()
    {

        registerOSGIService();

        // Create an active call
        Hashtable<String, Call> activeCalls = new Hashtable<>();

        activeCalls.put("CallID1", mCall);

        Messaging.ChatAddress.Builder imAddress = Messaging.ChatAddress.newBuilder();
        imAddress.setValue("1234@domain.com");

        Meetings.Meeting.Builder requestMeeting = Meetings.Meeting.newBuilder();
        requestMeeting.addRemoteParty(imAddress);
        requestMeeting.setUpliftCall("CallID1");

        Mockito.when(mAccountID.getAccountUniqueID()).thenReturn("accountID");
        Mockito.when(mContactListService.findMetaContactByContact("1234@domain.com", "accountID"))
                .thenReturn(mMetaContact1);

        // mOpSet.getCall maps the uplift id "CallID1" to mCall, and mCall.getConference yields
        // mCallConference.
        Mockito.when(mOpSet.getCall("CallID1")).thenReturn(mCall);
        Mockito.when(mCall.getConference()).thenReturn(mCallConference);

        // There is no conference in progress when the call is uplifted
        Mockito.when(mConferenceService.getConfId()).thenReturn("");

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(requestMeeting.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        // handleCreate is called directly instead of through the CREATE listener registered on the
        // connector.
        mHandler.handleCreate(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender, Mockito.times(1)).sendAckData();

        // The raw Set.class captor is assigned to a generic type; the unchecked conversion is
        // accepted for test code.
        ArgumentCaptor<Set<MetaContact>> argumentCaptor = ArgumentCaptor.forClass(Set.class);

        // The second argument must be the uplifted call's conference, not null as in the tests
        // without an uplift id.
        Mockito.verify(mConferenceService, Mockito.times(1))
                .createOrAdd(argumentCaptor.capture(), Mockito.eq(mCallConference));

        // One contact is given to create the conference
        MatcherAssert.assertThat(argumentCaptor.getValue().size(), CoreMatchers.is(1));

        // That contact is the member from the call
        MetaContact contact = (MetaContact) argumentCaptor.getValue().toArray()[0];

        MatcherAssert.assertThat(contact, CoreMatchers.is(mMetaContact1));
    }

    /**
     * Update while a meeting is in progress: contacts are added through createOrAdd with no call,
     * and the empty list must not be published.
     */
    @Test
    public void testHandleUpdateCurrentMeeting()
    {
        registerOSGIService();

        Messaging.ChatAddress.Builder imAddress = Messaging.ChatAddress.newBuilder();
        imAddress.setValue("1234@domain.com");

        Meetings.Meeting.Builder requestMeeting = Meetings.Meeting.newBuilder();
        requestMeeting.addRemoteParty(imAddress);

        Mockito.when(mAccountID.getAccountUniqueID()).thenReturn("accountID");
        Mockito.when(mContactListService.findMetaContactByContact("1234@domain.com", "accountID"))
                .thenReturn(mMetaContact1);

        // getConfId returns CONF_ID, so a meeting exists and nothing replaces it.
        Mockito.when(mConferenceService.getConfId()).thenReturn(CONF_ID);

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(requestMeeting.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleUpdate(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender, Mockito.times(1)).sendAckData();

        // The conference is not replaced
        Mockito.verify(mConnector, Mockito.never()).sendEvent(WISPANamespace.MEETINGS,
                WISPAAction.DATA_LIST,
                mEmptyMeetingList);

        // No uplift id is set, so createOrAdd receives null for the conference argument.
        Mockito.verify(mConferenceService, Mockito.times(1))
                .createOrAdd(Mockito.any(), Mockito.eq(null));
    }

    /**
     * Update with no meeting in progress: the handler still calls createOrAdd, and also publishes
     * mEmptyMeetingList once.
     */
    @Test
    public void testHandleUpdateMissingMeeting()
    {
        registerOSGIService();

        Messaging.ChatAddress.Builder imAddress = Messaging.ChatAddress.newBuilder();
        imAddress.setValue("1234@domain.com");

        Meetings.Meeting.Builder requestMeeting = Meetings.Meeting.newBuilder();
        requestMeeting.addRemoteParty(imAddress);

        Mockito.when(mAccountID.getAccountUniqueID()).thenReturn("accountID");
        Mockito.when(mContactListService.findMetaContactByContact("1234@domain.com", "accountID"))
                .thenReturn(mMetaContact1);

        // With getConfId returning an empty string, the DATA_LIST event is expected to carry the
        // empty list.
        Mockito.when(mConferenceService.getConfId()).thenReturn("");

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(requestMeeting.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleUpdate(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender, Mockito.times(1)).sendAckData();

        // The conference where there is none is replaced by an empty list
        Mockito.verify(mConnector, Mockito.times(1)).sendEvent(WISPANamespace.MEETINGS,
                WISPAAction.DATA_LIST,
                mEmptyMeetingList);

        Mockito.verify(mConferenceService, Mockito.times(1))
                .createOrAdd(Mockito.any(), Mockito.eq(null));
    }

    /**
     * Create with no call and no current meeting: createOrAdd with null conference, and no
     * empty-list event.
     */
    @Test
    public void testHandleCreateMeetingWithoutCall()
    {
        registerOSGIService();

        Messaging.ChatAddress.Builder imAddress = Messaging.ChatAddress.newBuilder();
        imAddress.setValue("1234@domain.com");

        Meetings.Meeting.Builder requestMeeting = Meetings.Meeting.newBuilder();
        requestMeeting.addRemoteParty(imAddress);

        Mockito.when(mAccountID.getAccountUniqueID()).thenReturn("accountID");
        Mockito.when(mContactListService.findMetaContactByContact("1234@domain.com", "accountID"))
                .thenReturn(mMetaContact1);

        // This returns the same empty id as the update-missing test, yet here the empty list must
        // never be sent, so the handler treats create and update differently.
        Mockito.when(mConferenceService.getConfId()).thenReturn("");

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(requestMeeting.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleCreate(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender, Mockito.times(1)).sendAckData();

        // There should be no call to update the conference
        Mockito.verify(mConnector, Mockito.never()).sendEvent(WISPANamespace.MEETINGS,
                WISPAAction.DATA_LIST,
                mEmptyMeetingList);

        Mockito.verify(mConferenceService, Mockito.times(1))
                .createOrAdd(Mockito.any(), Mockito.eq(null));
    }

    /**
     * Create while a meeting already exists: the handler publishes the current list holding
     * CONF_ID, and still calls createOrAdd with a null conference.
     */
    @Test
    public void testHandleCreateMeetingButCurrentMeeting()
    {
        registerOSGIService();

        Messaging.ChatAddress.Builder imAddress = Messaging.ChatAddress.newBuilder();
        imAddress.setValue("1234@domain.com");

        Meetings.Meeting.Builder requestMeeting = Meetings.Meeting.newBuilder();
        requestMeeting.addRemoteParty(imAddress);

        Mockito.when(mAccountID.getAccountUniqueID()).thenReturn("accountID");
        Mockito.when(mContactListService.findMetaContactByContact("1234@domain.com", "accountID"))
                .thenReturn(mMetaContact1);

        Mockito.when(mConferenceService.getConfId()).thenReturn(CONF_ID);

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(requestMeeting.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleCreate(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender, Mockito.times(1)).sendAckData();

        // There should be an update
        Mockito.verify(mConnector, Mockito.times(1)).sendEvent(WISPANamespace.MEETINGS,
                WISPAAction.DATA_LIST,
                mCurrentMeetingList);

        // Mockito.any() accepts whatever contact set is passed; this test checks only the event
        // and the null conference.
        Mockito.verify(mConferenceService, Mockito.times(1))
                .createOrAdd(Mockito.any(), Mockito.eq(null));
    }

    /**
     * Two remote parties and no uplift id: both addresses must resolve to distinct meta contacts
     * and reach createOrAdd together.
     */
    @Test
    public void testHandleUpliftMeetingFromCall2Remote()
    {

        registerOSGIService();

        Messaging.ChatAddress.Builder imAddress1 = Messaging.ChatAddress.newBuilder();
        Messaging.ChatAddress.Builder imAddress2 = Messaging.ChatAddress.newBuilder();
        imAddress1.setValue("1234@domain.com");
        imAddress2.setValue("5678@domain.com");

        Meetings.Meeting.Builder requestMeeting = Meetings.Meeting.newBuilder();
        requestMeeting.addRemoteParty(imAddress1);
        requestMeeting.addRemoteParty(imAddress2);

        // Both lookups use the same Jabber account id; each address maps to its own mock contact.
        Mockito.when(mAccountID.getAccountUniqueID()).thenReturn("accountID");
        Mockito.when(mContactListService.findMetaContactByContact("1234@domain.com", "accountID"))
                .thenReturn(mMetaContact1);
        Mockito.when(mContactListService.findMetaContactByContact("5678@domain.com", "accountID"))
                .thenReturn(mMetaContact2);

        // No conference is in progress
        Mockito.when(mConferenceService.getConfId()).thenReturn("");

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(requestMeeting.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleCreate(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender, Mockito.times(1)).sendAckData();

        ArgumentCaptor<Set<MetaContact>> argumentCaptor = ArgumentCaptor.forClass(Set.class);

        Mockito.verify(mConferenceService, Mockito.times(1))
                .createOrAdd(argumentCaptor.capture(), Mockito.eq(null));

        // When there is no call or existing meeting - there is no call given to create the conference. There were two
        // contacts given
        mCapturedContacts = argumentCaptor.getValue();

        // Two addresses resolving to two different mocks give a set of size 2; if both resolved to
        // the same contact, the set would hold only 1.
        MatcherAssert.assertThat(mCapturedContacts.size(), CoreMatchers.is(2));

        // The order of captured contacts should match the order of IM addresses
        MatcherAssert.assertThat(mCapturedContacts.toArray()[0], CoreMatchers.is(mMetaContact1));
        MatcherAssert.assertThat(mCapturedContacts.toArray()[1], CoreMatchers.is(mMetaContact2));

    }

    /**
     * Each action test sets one MeetingAction field and expects exactly the matching
     * ConferenceService method to be called after the ack.
     */
    @Test
    public void testHandleActionShowScheduler()
    {
        registerOSGIService();

        Meetings.MeetingAction.Builder requestAction = Meetings.MeetingAction.newBuilder();
        // scheduleAMeeting=true maps to showScheduler.
        requestAction.setScheduleAMeeting(true);

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender).sendAckData();

        Mockito.verify(mConferenceService).showScheduler();

    }

    /**
     * viewScheduledMeetings=true maps to showScheduledConferences.
     */
    @Test
    public void testHandleActionShowScheduledMeetings()
    {
        registerOSGIService();

        Meetings.MeetingAction.Builder requestAction = Meetings.MeetingAction.newBuilder();
        requestAction.setViewScheduledMeetings(true);

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender).sendAckData();

        Mockito.verify(mConferenceService).showScheduledConferences();

    }

    /**
     * The Teams call action carries an EmailAddress; only its address string is expected to reach
     * startCall.
     */
    @Test
    public void testHandleActionStartTeamsCall()
    {
        registerOSGIService();

        String email = "1234@domain.com";

        Meetings.MeetingAction.Builder requestAction = Meetings.MeetingAction.newBuilder();
        // The email is nested in a StartTeamsCallAction before it is set on the MeetingAction.
        Contacts.EmailAddress emailAddress = Contacts.EmailAddress.newBuilder()
                                                .setAddress(email)
                                                .build();
        Meetings.StartTeamsCallAction callAction = Meetings.StartTeamsCallAction.newBuilder()
                                                          .setEmail(emailAddress)
                                                          .build();
        requestAction.setStartTeamsCall(callAction);

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender).sendAckData();

        Mockito.verify(mConferenceService).startCall(email);

    }

    /**
     * Like the call action, but the nested OpenTeamsChatAction must route the same address to
     * openChat.
     */
    @Test
    public void testHandleActionStartTeamsChat()
    {
        registerOSGIService();

        String email = "1234@domain.com";

        Meetings.MeetingAction.Builder requestAction = Meetings.MeetingAction.newBuilder();
        Contacts.EmailAddress emailAddress = Contacts.EmailAddress.newBuilder()
                                                    .setAddress(email)
                                                    .build();
        Meetings.OpenTeamsChatAction chatAction = Meetings.OpenTeamsChatAction.newBuilder()
                                                         .setEmail(emailAddress)
                                                         .build();
        requestAction.setOpenTeamsChat(chatAction);

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender).sendAckData();

        Mockito.verify(mConferenceService).openChat(email);

    }

    /**
     * firstTimeUseEducationConfirmed=true maps to confirmFirstTimeUseEducation.
     */
    @Test
    public void testHandleActionConfirmFirstTimeUseEducation()
    {
        registerOSGIService();

        Meetings.MeetingAction.Builder requestAction = Meetings.MeetingAction.newBuilder();
        requestAction.setFirstTimeUseEducationConfirmed(true);

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender).sendAckData();

        Mockito.verify(mConferenceService).confirmFirstTimeUseEducation();

    }

    /**
     * downloadTeams=true maps to downloadConferenceApp.
     */
    @Test
    public void testHandleActionDownloadApp()
    {
        registerOSGIService();

        Meetings.MeetingAction.Builder requestAction = Meetings.MeetingAction.newBuilder();
        requestAction.setDownloadTeams(true);

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender).sendAckData();

        Mockito.verify(mConferenceService).downloadConferenceApp();

    }

    /**
     * useTeamsInBrowser=true maps to useInBrowser.
     */
    @Test
    public void testHandleActionUseInBrowser()
    {
        registerOSGIService();

        Meetings.MeetingAction.Builder requestAction = Meetings.MeetingAction.newBuilder();
        requestAction.setUseTeamsInBrowser(true);

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender).sendAckData();

        Mockito.verify(mConferenceService).useInBrowser();

    }

    /**
     * dontShowTeamsDownloadAgain=true maps to confirmDontShowConfAppDownload.
     */
    @Test
    public void testHandleActionDontShowDownloadPopupAgain()
    {
        registerOSGIService();

        Meetings.MeetingAction.Builder requestAction = Meetings.MeetingAction.newBuilder();
        requestAction.setDontShowTeamsDownloadAgain(true);

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender).sendAckData();

        Mockito.verify(mConferenceService).confirmDontShowConfAppDownload();

    }

    /**
     * A fetched access token is not passed to ConferenceService; the handler stores it in the
     * static PreLoginUtils.currentGraphAPIToken.
     */
    @Test
    public void testHandleActionFetchGraphAPIToken()
    {
        registerOSGIService();

        Meetings.MeetingAction.Builder requestAction = Meetings.MeetingAction.newBuilder();
        requestAction.setFetchAccessToken("mock");

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender).sendAckData();

        // The field is static and after does not reset it, so "mock" remains set for any later
        // test in the same JVM.
        Assertions.assertEquals("mock", PreLoginUtils.currentGraphAPIToken);

    }

    /**
     * joinAMeeting=true maps to showJoinConferenceDialog.
     */
    @Test
    public void testHandleActionJoinAMeeting()
    {
        registerOSGIService();

        Meetings.MeetingAction.Builder requestAction = Meetings.MeetingAction.newBuilder();
        requestAction.setJoinAMeeting(true);

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender).sendAckData();

        Mockito.verify(mConferenceService).showJoinConferenceDialog();

    }

    /**
     * The tab choice becomes a boolean: invite_im_contacts gives createOrAdd(false), while the
     * next test shows that invite_others gives true.
     */
    @Test
    public void testHandleActionCreateMeetingShowIMTab()
    {
        registerOSGIService();

        Meetings.MeetingAction.Builder requestAction = Meetings.MeetingAction.newBuilder();

        Meetings.CreateWithOptionsAction.Builder createWithOptions = Meetings.CreateWithOptionsAction.newBuilder();
        // Only the tab is set on the options builder; no other option is needed for this mapping.
        createWithOptions.setTabToShow(Meetings.CreateMeetingTabToShow.invite_im_contacts);

        requestAction.setCreateMeetingWithOptions(createWithOptions);

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender).sendAckData();

        Mockito.verify(mConferenceService).createOrAdd(false);

    }

    /**
     * Counterpart of the previous test: invite_others must produce createOrAdd(true).
     */
    @Test
    public void testHandleActionCreateMeetingShowOthersTab()
    {
        registerOSGIService();

        Meetings.MeetingAction.Builder requestAction = Meetings.MeetingAction.newBuilder();

        Meetings.CreateWithOptionsAction.Builder createWithOptions = Meetings.CreateWithOptionsAction.newBuilder();
        createWithOptions.setTabToShow(Meetings.CreateMeetingTabToShow.invite_others);

        requestAction.setCreateMeetingWithOptions(createWithOptions);

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(requestAction.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAction(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender).sendAckData();

        Mockito.verify(mConferenceService).createOrAdd(true);

    }

    /**
     * Delete runs without registerOSGIService. The uid "bombadil" is only payload: cancelMeeting
     * takes no argument, so any uid yields the same call.
     */
    @Test
    public void testHandleDelete()
    {
        Meetings.Meeting meeting = Meetings.Meeting.newBuilder()
                                          .setUid("bombadil")
                                          .build();
        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(meeting.toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleDelete(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender).sendAckData();

        Mockito.verify(mConferenceService).cancelMeeting();
    }

    /**
     * A ringing-state change republishes the meeting list derived from getConfId: a non-empty id
     * gives a one-entry list with that uid.
     */
    @Test
    public void testOnRingingStateChanged()
    {
        Mockito.when(mConferenceService.getConfId()).thenReturn(CONF_ID);

        mHandler.onRingingStateChanged();

        Mockito.verify(mConnector, Mockito.times(1)).sendEvent(WISPANamespace.MEETINGS, WISPAAction.DATA_LIST, mCurrentMeetingList);
    }

    /**
     * An empty conference id gives the empty MeetingList on the same DATA_LIST event.
     */
    @Test
    public void testOnRingingStateChangedEmptyId()
    {
        Mockito.when(mConferenceService.getConfId()).thenReturn("");

        mHandler.onRingingStateChanged();

        Mockito.verify(mConnector, Mockito.times(1)).sendEvent(WISPANamespace.MEETINGS, WISPAAction.DATA_LIST, mEmptyMeetingList);
    }

    /**
     * A list request carries an empty payload; the handler acks and then sends the list derived
     * from getConfId, here the empty one.
     */
    @Test
    public void testHandleListMeetingsNone()
    {
        registerOSGIService();

        Mockito.when(mConferenceService.getConfId()).thenReturn("");

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(new byte[0]);
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleList(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender, Mockito.times(1)).sendAckData();

        Mockito.verify(mConnector, Mockito.times(1)).sendEvent(WISPANamespace.MEETINGS, WISPAAction.DATA_LIST, mEmptyMeetingList);
    }

    /**
     * As in the previous test, but CONF_ID is active, so the published list holds one meeting with
     * that uid.
     */
    @Test
    public void testHandleListMeetingsCurrent()
    {
        registerOSGIService();

        Mockito.when(mConferenceService.getConfId()).thenReturn(CONF_ID);

        List<Object> argsList = new ArrayList<>();

        int correlator = 1;

        argsList.add(new byte[0]);
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleList(mClient,
                multiTypeArgs,
                mAckSender);

        Mockito.verify(mAckSender, Mockito.times(1)).sendAckData();

        Mockito.verify(mConnector, Mockito.times(1)).sendEvent(WISPANamespace.MEETINGS, WISPAAction.DATA_LIST, mCurrentMeetingList);
    }

    /**
     * A FETCH_GRAPH_API_ACCESS_TOKEN motion must be converted into a MeetingMotion with
     * fetchAccessToken=true and sent as a MOTION event.
     */
    @Test
    public void testNotifyMeetingMotion()
    {

        // The expected message is matched by protobuf value equality against the one the handler
        // builds.
        Meetings.MeetingMotion meetingMotion = Meetings.MeetingMotion.newBuilder()
                                                        .setFetchAccessToken(true)
                                                        .build();

        WISPAMotion motion = new WISPAMotion(WISPAMotionType.FETCH_GRAPH_API_ACCESS_TOKEN);

        mHandler.notifyMeetingMotion(motion);

        Mockito.verify(mConnector, Mockito.times(1)).sendEvent(WISPANamespace.MEETINGS,
                WISPAAction.MOTION,
                meetingMotion);
    }

    /**
     * An ERROR motion has no meetings mapping, so no MOTION event with any payload may be sent on
     * this namespace.
     */
    @Test
    public void testUnknownMeetingMotion()
    {
        WISPAMotion motion = new WISPAMotion(WISPAMotionType.ERROR);

        mHandler.notifyMeetingMotion(motion);

        Mockito.verify(mConnector, Mockito.never()).sendEvent(Mockito.eq(WISPANamespace.MEETINGS),
                Mockito.eq(WISPAAction.MOTION),
                Mockito.any());
    }

    /**
     * A licence status change is expected to register a ringing-state listener on the current
     * conference service; the event mock carries no data.
     */
    @Test
    public void testOnLicenceStatusChange()
    {
        mHandler.onLicenceStatusChange(mPropertyChangeEvent);

        Mockito.verify(mConferenceService).addConferenceRingingStateListener(Mockito.any());
    }

    /**
     * A conference setup change also registers a ringing-state listener with the service obtained
     * from WISPAActivator.
     */
    @Test
    public void testOnConferenceSetupChange()
    {
        mHandler.onConferenceSetupChange(mPropertyChangeEvent);

        Mockito.verify(mConferenceService)
                .addConferenceRingingStateListener(Mockito.any());
    }

    /**
     * Shows that setup changes follow the service returned by WISPAActivator: the ringing listener
     * moves only when that service changes.
     */
    @Test
    public void testOnConferenceChanged()
    {
        // The first call sees the same service, so nothing is removed and the legacy service gets
        // nothing.
        mHandler.onConferenceSetupChange(mPropertyChangeEvent);

        Mockito.verify(mConferenceService, Mockito.never())
                .removeConferenceRingingStateListener(Mockito.any());

        Mockito.verify(mLegacyConferenceService, Mockito.never())
                .addConferenceRingingStateListener(Mockito.any());

        // Re-stubbing the open static mock makes later getConferenceService calls return the
        // legacy service.
        wispaActivatorMockedStatic.when(
                WISPAActivator::getConferenceService).thenReturn(mLegacyConferenceService);

        mHandler.onConferenceSetupChange(mPropertyChangeEvent);

        // After the swap, the listener is removed from the old service and added to the legacy
        // one.
        Mockito.verify(mConferenceService)
                .removeConferenceRingingStateListener(Mockito.any());

        Mockito.verify(mLegacyConferenceService)
                .addConferenceRingingStateListener(Mockito.any());
    }

}

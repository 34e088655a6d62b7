/*
 * Checks the contacts namespace handler by feeding it protobuf requests and motions and verifying
 * what it acknowledges, sends and changes. setUp replaces the static activator and service lookups
 * with Mockito static mocks that return per-test mocks, builds four MockMetaContact fixtures, and
 * wraps the handler in a spy over a mocked connector. Each test packs a request into MultiTypeArgs
 * as serialized bytes plus a correlator, calls one handle method, then verifies the ack, the event
 * passed to the connector and any side effects on the services. Expected outgoing protobufs are
 * rebuilt from the same fixtures by the helper methods, so their field order must match the
 * handler's. Work the handler passes to CompletableFuture.runAsync is dropped unless a test makes
 * it run inline, and after() closes every static mock.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Contacts;
import com.metaswitch.max.wispa.Messaging;
import com.metaswitch.max.wispa.Presence;
import com.metaswitch.max.wispa.Telephony;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.ServiceType;
import net.java.dalvinix.communicator.impl.gui.main.UrlServiceTools;
import net.java.dalvinix.communicator.impl.protocol.mock.MockContact;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.PresenceConverter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameterSimple;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactSkeleton;
import net.java.dalvinix.communicator.service.contactlist.NotifyWhenAvailableService;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationNotSupportedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;
import net.java.dalvinix.communicator.service.protocol.jabberconstants.JabberStatusEnum;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.DummyConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Test class for the {@link ContactsNamespaceHandler} which tests the contacts namespace data
 * functionality.
 */
@ExtendWith(MockitoExtension.class)
public class TestContactsNamespaceHandler
{
    /**
     * Meta UID used as the typing-indicator recipient in testTypingIndicator. It is stubbed to
     * resolve to a contact only before the second of that test's two requests.
     */
    public static final String RECIPIENT_UID = "16468798408404";

    /**
     * Handler under test. setUp creates it as a Mockito spy, so real methods still run while
     * testTypingIndicator can verify a call the handler makes on itself.
     */
    private ContactsNamespaceHandler mHandler;

    @Mock
    MetaContactListService mContactListService;
    @Mock
    NotifyWhenAvailableService mNwaService;
    @Mock
    PhoneNumberUtilsService mPhoneNumberUtilsService;
    @Mock
    ResourceManagementService mResourceService;
    @Mock
    AnalyticsService mAnalyticsService;
    @Mock
    InsightsService mInsightService;

    /**
     * Not annotated: setUp creates it with mock() before the handler exists and stubs getClient
     * for the contacts namespace to return mClient. Every event the handler sends is recorded on
     * this mock, and the tests verify those events.
     */
    ElectronAPIConnector mConnector;
    @Mock
    SocketIOClient mClient;
    /**
     * Receives the acknowledgement for each handled request. Tests expect sendAckData even when
     * the requested contact is not found.
     */
    @Mock
    AckRequest mAckSender;
    @Mock
    UIService mUIService;
    /**
     * Returned by the static Desktop.getDesktop stub in testLaunchCrmService. The browse call is
     * recorded on this mock instead of reaching the platform desktop.
     */
    @Mock
    Desktop mDesktop;
    /**
     * Returned by the static UrlServiceTools.getUrlServiceTools stub in testLaunchCrmService. Its
     * CRM selection is stubbed to a one-element list holding mUrlService, and getURL on
     * mUrlService supplies the placeholder template.
     */
    @Mock
    UrlServiceTools mUrlServiceTools;
    @Mock
    UrlServiceTools.UrlService mUrlService;
    /**
     * Returned by every stubbed CompletableFuture.runAsync call, so the handler gets a future back
     * whether or not the task was run.
     */
    @Mock
    CompletableFuture<Void> mCompletableFuture;

    /**
     * Opened in setUp and closed in after. Mockito binds each static mock to the current thread
     * and allows only one open static mock per class per thread, so leaving one open makes the
     * next test's mockStatic call fail.
     */
    private MockedStatic<ServiceUtils> serviceUtilsMockedStatic;
    private MockedStatic<WISPAActivator> wispaActivatorMockedStatic;
    private MockedStatic<GuiActivator> guiActivatorMockedStatic;
    private MockedStatic<ProtocolProviderActivator> protocolProviderActivatorMockedStatic;
    private MockedStatic<NamespaceHandler> namespaceHandlerMockedStatic;
    private MockedStatic<CompletableFuture> completableFutureMockedStatic;
    /**
     * Four fixtures built in setUp. Tests address them by index, and the expected protobufs are
     * derived from them.
     */
    private MockMetaContact[] mContacts;
    /**
     * Spied in setUp and returned by WISPAActivator.getThreadingService. The real
     * MockThreadingService behaviour is kept, while testNotifyUpdateContactSendList can verify the
     * names under which tasks are submitted and scheduled.
     */
    private MockThreadingService mThreadingService;

    /**
     * The handler is built last, after every static stub. testRegisterListeners shows that
     * building it already reaches the contact list and notify-when-available services, and the
     * handler can only get those through these stubs.
     */
    @BeforeEach
    public void setUp()
    {
        serviceUtilsMockedStatic = Mockito.mockStatic(ServiceUtils.class);
        wispaActivatorMockedStatic = Mockito.mockStatic(WISPAActivator.class);
        guiActivatorMockedStatic = Mockito.mockStatic(GuiActivator.class);
        protocolProviderActivatorMockedStatic = Mockito.mockStatic(ProtocolProviderActivator.class);
        namespaceHandlerMockedStatic = Mockito.mockStatic(NamespaceHandler.class);
        // A static mock replaces only the static methods of CompletableFuture, such as runAsync,
        // on this thread. Instance methods of futures are not affected.
        completableFutureMockedStatic = Mockito.mockStatic(CompletableFuture.class);

        // By default runAsync returns mCompletableFuture without running the task, so any work the
        // handler defers this way never happens. Tests that need that work call
        // setUpMockCompletableFuture, whose later stub replaces this one.
        completableFutureMockedStatic.when(() -> CompletableFuture.runAsync(any(), any())).thenReturn(mCompletableFuture);

        // Make registered services instantly available
        serviceUtilsMockedStatic.when(() -> ServiceUtils.getServices(any(), any(), any())).thenAnswer(invocationOnMock -> {
            // Extract the callback object from the mocked method arguments
            ServiceUtils.MultiServiceCallback callback =
                    invocationOnMock.getArgument(2);
            // Immediately call the callback method
            callback.onServicesRegistered();
            return null;
        });
        // The getServices stub above calls the callback synchronously on the caller's thread, so
        // code that waits for services carries on before getServices returns. The threading
        // service is a spy over a real instance, so its own behaviour runs while its calls are
        // still recorded.
        mThreadingService = spy(new MockThreadingService());
        wispaActivatorMockedStatic.when(WISPAActivator::getThreadingService).thenReturn(mThreadingService);
        wispaActivatorMockedStatic.when(WISPAActivator::getMetaContactListService)
                .thenReturn(mContactListService);
        wispaActivatorMockedStatic.when(WISPAActivator::getNotifyWhenAvailableService)
                .thenReturn(mNwaService);
        wispaActivatorMockedStatic.when(WISPAActivator::getPhoneNumberUtilsService)
                .thenReturn(mPhoneNumberUtilsService);
        wispaActivatorMockedStatic.when(WISPAActivator::getAnalyticsService)
                .thenReturn(mAnalyticsService);
        wispaActivatorMockedStatic.when(WISPAActivator::getInsightsService)
                .thenReturn(mInsightService);
        wispaActivatorMockedStatic.when(WISPAActivator::getUIService).thenReturn(mUIService);
        // thenReturn evaluates its argument once, so each configuration getter returns the same
        // DummyConfigurationService instance on every call. The WISPA and GUI activators each get
        // a separate instance.
        wispaActivatorMockedStatic.when(WISPAActivator::getConfigurationService)
                .thenReturn(new DummyConfigurationService());
        guiActivatorMockedStatic.when(GuiActivator::getConfigurationService)
                .thenReturn(new DummyConfigurationService());
        // The GUI activator returns the same phone-number and analytics mocks as the WISPA
        // activator, so verifies count calls from either path together.
        guiActivatorMockedStatic.when(GuiActivator::getPhoneNumberUtils)
                .thenReturn(mPhoneNumberUtilsService);
        guiActivatorMockedStatic.when(GuiActivator::getAnalyticsService)
                .thenReturn(mAnalyticsService);
        // No test stubs the resource service, so its methods return Mockito defaults such as null.
        protocolProviderActivatorMockedStatic.when(ProtocolProviderActivator::getResourceService)
                .thenReturn(mResourceService);

        // Initialize the contacts and services mocks
        createMockMetaContacts();
        // createMockMetaContacts must run first, because setUpMockNwaService reads mContacts to
        // key its stubs on each fixture's IM contact.
        setUpMockNwaService();
        // lenient() stops MockitoExtension's strict stubbing from failing tests that never call
        // these methods. The displayable list is the four fixtures in index order.
        Mockito.lenient().when(mContactListService.getDisplayableContactList()).thenReturn(Arrays.asList(mContacts));
        // The formatter returns its input unchanged, so phone values in sent protobufs equal the
        // raw fixture numbers. Each call is still recorded, and several tests check for exactly
        // one format call per phone detail.
        Mockito.lenient().when(mPhoneNumberUtilsService.formatNumberToLocalOrE164(Mockito.anyString()))
                .thenAnswer(invocationOnMock -> invocationOnMock.getArgument(0));

        // The main WISPA API connection is not relevant to this test so use a mocked connector and
        // client connection
        Mockito.lenient().when(mClient.isChannelOpen()).thenReturn(true);
        // The connector mock is passed to the handler's constructor, and getClient on it answers
        // mClient for the contacts namespace.
        mConnector = mock(ElectronAPIConnector.class);
        // spy() copies the constructed handler's state into a new spy instance. Side effects of
        // the constructor, such as listener registration, were therefore made by the original
        // object, while later calls go through the spy.
        mHandler = spy(new ContactsNamespaceHandler(mConnector));
        Mockito.lenient().when(mConnector.getClient(WISPANamespace.CONTACTS)).thenReturn(mClient);
    }

    /**
     * Each static mock is closed so the next test can open it again on the same thread. Static
     * fields changed by tests, such as ContactsNamespaceHandler.mContactDataWindowMs, are not
     * reset here.
     */
    @AfterEach
    public void after()
    {
        serviceUtilsMockedStatic.close();
        wispaActivatorMockedStatic.close();
        guiActivatorMockedStatic.close();
        protocolProviderActivatorMockedStatic.close();
        namespaceHandlerMockedStatic.close();

        completableFutureMockedStatic.close();
    }

    /**
     * Nothing is invoked in this test. The verifies check calls made while setUp built the
     * handler: one contact-list listener and one watching-state listener must have been
     * registered, each exactly once.
     */
    @Test
    public void testRegisterListeners()
    {
        verify(mContactListService).addMetaContactListListener(any());
        verify(mNwaService).addWatchingStateListener(any());
    }

    /**
     * Test that the contacts namespace can correctly be registered.
     */
    @Test
    public void testRegister()
    {
        // Requests arrive as a two-element MultiTypeArgs: the serialized protobuf payload, here an
        // empty byte array, followed by an integer correlator.
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(new byte[] {});
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleRegister(mClient, multiTypeArgs, mAckSender);
        // Registration acknowledges with a fixed text. It also stores mClient against the
        // handler's namespace on the connector.
        verify(mAckSender).sendAckData("REGISTERED CONTACTS");
        verify(mConnector).setClient(mHandler.getNamespace(), mClient);
    }

    /**
     * Test that the contacts namespace can correctly return the list of contacts when requested
     */
    @Test
    public void testHandleList()
    {
        // Send list request action for all contacts
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(new byte[] {});
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        // An empty payload requests the whole list. The handler answers with an empty ack and a
        // separate DATA_LIST event.
        mHandler.handleList(mClient, multiTypeArgs, mAckSender);

        // Create expected list to send in response
        Contacts.ContactList expectedList = getProtobufContacts(mContacts);

        // Verify that the correct contacts list was returned as expected
        verify(mAckSender).sendAckData();
        // The four fixtures hold six phone numbers in total (one, two, two and one). atLeast(4) is
        // therefore a lower bound, not an exact count.
        verify(mPhoneNumberUtilsService, atLeast(mContacts.length))
                .formatNumberToLocalOrE164(Mockito.anyString());
        // Only the contact counts of the captured and expected lists are compared. The order and
        // contents of the listed contacts are not checked.
        ArgumentCaptor<Contacts.ContactList> actualList = ArgumentCaptor.forClass(Contacts.ContactList.class);
        verify(mConnector).sendEvent(Mockito.eq(mHandler.getNamespace()),
                Mockito.eq(WISPAAction.DATA_LIST),
                actualList.capture());
        assert expectedList.getContactCount() == actualList.getValue().getContactCount();
    }

    /**
     * Test that the contacts namespace can correctly perform a lookup for a contact and return their
     * details.
     */
    @Test
    public void testHandleGetWithUid()
    {
        // Stubbed for this UID only; any other UID returns null.
        MockMetaContact contactToFind = mContacts[0];
        when(mContactListService.findMetaContactByMetaUID(contactToFind.getMetaUID()))
                .thenReturn(contactToFind);

        // Send get request action
        Contacts.Contact requestedContact = Contacts.Contact.newBuilder()
                .setUid(contactToFind.getMetaUID())
                .build();
        // The expected reply includes notify-when-available, read from the mNwaService stub, and
        // the favourite flag; both are true for index 0.
        Contacts.Contact protobufContact = getProtobufContact(contactToFind);

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestedContact.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleGet(mClient, multiTypeArgs, mAckSender);

        // Verify that the correct contact details were returned
        verify(mAckSender).sendAckData();
        // Index 0 has only a work number, so its detail set holds one element and exactly one
        // format call is expected.
        int nTimes = contactToFind.getPhoneNumberDetails().size();
        verify(mPhoneNumberUtilsService, times(nTimes)).formatNumberToLocalOrE164(Mockito.anyString());
        // The reply is a DATA event carrying the full contact. It is matched by protobuf equality,
        // which checks every field, including the order of repeated phone entries.
        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, protobufContact);
    }

    /**
     * Test that the contacts namespace can correctly delete a specified contact.
     */
    @Test
    public void testHandleDelete()
    {
        MockMetaContact contactToFind = mContacts[0];
        // The stub returns the same fixture as contactToFind, so the removal below can be verified
        // against it.
        when(mContactListService.findMetaContactByMetaUID(contactToFind.getMetaUID()))
                .thenReturn(mContacts[0]);

        // Send delete request action
        Contacts.Contact requestedContact = Contacts.Contact.newBuilder()
                .setUid(contactToFind.getMetaUID())
                .build();
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestedContact.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleDelete(mClient, multiTypeArgs, mAckSender);

        // Verify that the correct contact notification has been sent out
        verify(mAckSender).sendAckData();
        // Three things are expected: a lookup by UID, a DELETED event whose payload equals the
        // request (UID only), and removal of the contact that was found.
        verify(mContactListService).findMetaContactByMetaUID(contactToFind.getMetaUID());
        verify(mConnector).sendEvent(WISPANamespace.CONTACTS, WISPAAction.DELETED, requestedContact);
        verify(mContactListService).removeMetaContact(contactToFind);
    }

    /**
     * Test for a delete of a contact that does not exist. Expected behaviour is that the response
     * of a deleted event will still be sent in this case.
     */
    @Test
    public void testHandleDeleteOnDeletedContact()
    {
        // findMetaContactByMetaUID is not stubbed in this test. It returns null, so the handler
        // treats the contact as already gone.
        MockMetaContact contactToFind = mContacts[0];

        // Send delete request action
        Contacts.Contact requestedContact = Contacts.Contact.newBuilder()
                .setUid(contactToFind.getMetaUID())
                .build();
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestedContact.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleDelete(mClient, multiTypeArgs, mAckSender);

        // Verify that the correct contact notification has been sent out
        verify(mAckSender).sendAckData();
        verify(mContactListService).findMetaContactByMetaUID(contactToFind.getMetaUID());
        // With no contact found, nothing is removed, yet the DELETED event is still sent with the
        // request as its payload.
        verify(mContactListService, never()).removeMetaContact(any());
        verify(mConnector).sendEvent(WISPANamespace.CONTACTS, WISPAAction.DELETED, requestedContact);
    }

    /**
     * Test that the contacts namespace can correctly perform a lookup for a contact based on their
     * phone number.
     */
    @Test
    public void testHandleGetWithDn()
    {
        MockMetaContact contactToFind = mContacts[0];
        // Index 0 has a single phone detail, so the first element of the HashSet is always that
        // number. With several numbers, the set's iteration order would decide which one is taken.
        String contactDn = (String) contactToFind.getPhoneNumberDetails().iterator().next().getDetailValue();
        // The number lookup returns a list; here it holds only this contact.
        when(mContactListService.findMetaContactByNumber(contactDn)).thenReturn(List.of(contactToFind));

        // Send get request action
        Contacts.Contact requestedContact = Contacts.Contact.newBuilder()
                .addPhone(Telephony.PhoneNumber.newBuilder().setValue(contactDn).build())
                .build();
        Contacts.Contact protobufContact = getProtobufContact(contactToFind);

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestedContact.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleGet(mClient, multiTypeArgs, mAckSender);

        // Verify that the correct contact details were returned
        verify(mAckSender).sendAckData();
        int nTimes = contactToFind.getPhoneNumberDetails().size();
        // One format call is expected, as with the UID lookup, because the same contact with one
        // number is sent back.
        verify(mPhoneNumberUtilsService, times(nTimes)).formatNumberToLocalOrE164(Mockito.anyString());
        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, protobufContact);
    }

    /**
     * Test that the contacts namespace can correctly perform a lookup for a contact based on their
     * phone number in the case there are multiple contacts returned for that phone number
     */
    @Test
    public void testHandleGetWithDnMultipleMatches()
    {
        MockMetaContact contactToFindOne = mContacts[0];
        // Index 3 has a home number equal in value to index 0's work number. The stub, not real
        // matching, decides which contacts come back.
        MockMetaContact contactToFindTwo = mContacts[3];
        String contactDn = (String) contactToFindOne.getPhoneNumberDetails().iterator().next().getDetailValue();
        when(mContactListService.findMetaContactByNumber(contactDn))
                .thenReturn(List.of(contactToFindOne, contactToFindTwo));

        // Send get request action
        Contacts.Contact requestedContact = Contacts.Contact.newBuilder()
                .addPhone(Telephony.PhoneNumber.newBuilder().setValue(contactDn).build())
                .build();
        Contacts.Contact protobufContactOne = getProtobufContact(contactToFindOne);
        Contacts.Contact protobufContactTwo = getProtobufContact(contactToFindTwo);

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestedContact.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleGet(mClient, multiTypeArgs, mAckSender);

        // Verify that the correct contact details were returned
        verify(mAckSender).sendAckData();
        // Each of the two contacts has one phone detail, so 1 + 1 = 2 format calls are expected.
        int nTimes = contactToFindOne.getPhoneNumberDetails().size()
                + contactToFindTwo.getPhoneNumberDetails().size();
        verify(mPhoneNumberUtilsService, times(nTimes)).formatNumberToLocalOrE164(Mockito.anyString());
        // One DATA event is expected for each matching contact, not a single list.
        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, protobufContactOne);
        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, protobufContactTwo);
    }

    /**
     * Test that the contacts namespace can correctly perform a lookup for a contact based on their
     * phone number in the case there is no contact for that phone number
     */
    @Test
    public void testHandleGetWithDnNoMatches()
    {
        String contactDn = "1234";
        // The lookup returns null rather than an empty list, which covers the case where the
        // service finds nothing.
        when(mContactListService.findMetaContactByNumber(contactDn)).thenReturn(null);

        // Send get request action
        Contacts.Contact requestedContact = Contacts.Contact.newBuilder()
                .addPhone(Telephony.PhoneNumber.newBuilder().setValue(contactDn).build())
                .build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestedContact.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleGet(mClient, multiTypeArgs, mAckSender);

        // Verify that no data is returned
        verify(mAckSender).sendAckData();
        // No DATA event with any Contact payload may be sent, but the ack is still required.
        verify(mConnector, times(0)).sendEvent(Mockito.eq(mHandler.getNamespace()),
                Mockito.eq(WISPAAction.DATA), Mockito.any(Contacts.Contact.class));
    }

    /**
     * Test that the contacts namespace can correctly start monitoring a contact when the UPDATE
     * action is received.
     */
    @Test
    public void testUpdateNotifyWhenAvailableTrue()
    {
        // setUpMockNwaService stubs index 1 as not watched, so enabling notify-when-available
        // should start watching its IM contact.
        MockMetaContact contactToUpdate = mContacts[1];
        Contact imContactToWatch = contactToUpdate.getIMContact();

        when(mContactListService.findMetaContactByMetaUID(contactToUpdate.getMetaUID()))
                .thenReturn(mContacts[1]);

        Contacts.Contact updateContactRequest = Contacts.Contact.newBuilder()
                .setUid(contactToUpdate.getMetaUID())
                .setNotifyWhenAvailable(true)
                .build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(updateContactRequest.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        // getIMContact returns the same stored instance each time, so this verify matches the
        // object the handler received.
        verify(mNwaService).startWatchingContact(imContactToWatch);
    }

    /**
     * Test that the contacts namespace can correctly stop monitoring a contact when the UPDATE
     * action is received, if that contact is currently being monitored.
     */
    @Test
    public void testUpdateNotifyWhenAvailableFalse()
    {
        // Index 0 starts out watched, so disabling notify-when-available should stop watching it.
        MockMetaContact contactToUpdate = mContacts[0];
        Contact imContactToWatch = contactToUpdate.getIMContact();

        when(mContactListService.findMetaContactByMetaUID(contactToUpdate.getMetaUID()))
                .thenReturn(contactToUpdate);

        Contacts.Contact updateContactRequest = Contacts.Contact.newBuilder()
                .setUid(contactToUpdate.getMetaUID())
                .setNotifyWhenAvailable(false)
                .build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(updateContactRequest.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mNwaService).stopWatchingContact(imContactToWatch);
    }

    /**
     * Test that the contacts namespace can correctly update a contact when the update action
     * is received that indicates that the contact is now marked as a favourite.
     */
    @Test
    public void testUpdateIsFavouriteTrue()
    {
        // Index 1 starts out not favourite.
        MockMetaContact contactToUpdate = mContacts[1];

        when(mContactListService.findMetaContactByMetaUID(contactToUpdate.getMetaUID()))
                .thenReturn(mContacts[1]);

        Contacts.Contact updateContactRequest = Contacts.Contact.newBuilder()
                .setUid(contactToUpdate.getMetaUID())
                .setIsFavourite(true)
                .build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(updateContactRequest.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        ArgumentCaptor<String> insightEventArgumentCaptor = ArgumentCaptor.forClass(String.class);

        // mFavourite changes only in MockMetaContact's constructor and setDetail. The flag can
        // therefore turn true only if the handler writes the contact_is_favorite detail.
        assertFalse(contactToUpdate.isFavourite());
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        assertTrue(contactToUpdate.isFavourite());

        // Adding a favourite must report an analytics event and an insights event. The insights
        // text is captured and compared exactly.
        verify(mAnalyticsService).onEvent(AnalyticsEventType.FAVORITES_ADD);
        verify(mInsightService).logEvent(insightEventArgumentCaptor.capture());
        assertEquals("User - Contacts - Add favorite",insightEventArgumentCaptor.getValue());
    }

    /**
     * Test that the contacts namespace can correctly update a contact when the update action
     * is received that indicates that the contact is now not marked as a favourite.
     */
    @Test
    public void testUpdateIsFavouriteFalse()
    {
        // Index 0 starts out favourite, so this request should clear it and report the matching
        // remove events.
        MockMetaContact contactToUpdate = mContacts[0];

        when(mContactListService.findMetaContactByMetaUID(contactToUpdate.getMetaUID()))
                .thenReturn(contactToUpdate);

        Contacts.Contact updateContactRequest = Contacts.Contact.newBuilder()
                .setUid(contactToUpdate.getMetaUID())
                .setIsFavourite(false)
                .build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(updateContactRequest.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        ArgumentCaptor<String> insightEventArgumentCaptor = ArgumentCaptor.forClass(String.class);

        assertTrue(contactToUpdate.isFavourite());
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        assertFalse(contactToUpdate.isFavourite());

        verify(mAnalyticsService).onEvent(AnalyticsEventType.FAVORITES_REMOVE);
        verify(mInsightService).logEvent(insightEventArgumentCaptor.capture());
        assertEquals("User - Contacts - Remove favorite",insightEventArgumentCaptor.getValue());
    }

    /**
     * Test that the contacts namespace can correctly send a delete contact notification.
     */
    @Test
    public void testNotifyDeleteContact()
    {
        // Runs runAsync tasks inline, so the notification is sent before the verify below.
        setUpMockCompletableFuture();

        // Sets the handler's static data window to 1,000,000 ms and records a contact update
        // request time just before notifying. With this setup, a single DELETED event for one
        // contact is expected. The field is static, so the value carries over to later tests in
        // the same run.
        ContactsNamespaceHandler.mContactDataWindowMs = 1000000;
        mHandler.setLastContactUpdateRequestTime();

        mHandler.notifyDeleteContact(mContacts[0]);
        Contacts.Contact protobufContact = Contacts.Contact.newBuilder()
                .setUid(mContacts[0].getMetaUID())
                .build();
        // The DELETED payload carries only the UID.
        verify(mConnector).sendEvent(WISPANamespace.CONTACTS, WISPAAction.DELETED, protobufContact);
    }

    /**
     * Test that the contacts namespace can correctly send a contact update notification.
     */
    @Test
    public void testNotifyUpdateContact()
    {
        setUpMockCompletableFuture();
        MockMetaContact contact = mContacts[0];

        // Same window and request-time setup as testNotifyDeleteContact. With it, the update goes
        // out as a single DATA event rather than a list.
        ContactsNamespaceHandler.mContactDataWindowMs = 1000000;
        mHandler.setLastContactUpdateRequestTime();

        mHandler.notifyUpdateContact(contact);
        Contacts.Contact protobufContact = getProtobufContact(contact);
        // Index 0 has one phone detail, so exactly one format call is expected.
        verify(mPhoneNumberUtilsService, times(contact.getPhoneNumberDetails().size()))
                .formatNumberToLocalOrE164(Mockito.anyString());
        verify(mConnector).sendEvent(WISPANamespace.CONTACTS, WISPAAction.DATA, protobufContact);
    }

    /**
     * Test that the contacts namespace can correctly send a contact update notification with the
     * contact being sent as a larger list of contacts.
     */
    @Test
    public void testNotifyUpdateContactSendList()
    {
        // This test does not widen the data window or record a request time. Three updates in a
        // row are expected to end in a single DATA_LIST event.
        setUpMockCompletableFuture();
        MockMetaContact contact = mContacts[0];
        mHandler.notifyUpdateContact(contact);
        MockMetaContact contact2 = mContacts[1];
        mHandler.notifyUpdateContact(contact2);
        MockMetaContact contact3 = mContacts[2];
        mHandler.notifyUpdateContact(contact3);

        // The expected list is built from all four fixtures, which are also what
        // getDisplayableContactList returns.
        Contacts.ContactList expectedList = getProtobufContacts(mContacts);
        verify(mPhoneNumberUtilsService, Mockito.atLeast(mContacts.length))
                .formatNumberToLocalOrE164(Mockito.anyString());
        ArgumentCaptor<MessageLite> argumentCaptor = ArgumentCaptor.forClass(MessageLite.class);
        verify(mConnector).sendEvent(Mockito.eq(mHandler.getNamespace()), Mockito.eq(WISPAAction.DATA_LIST), argumentCaptor.capture());
        Contacts.ContactList actualList = (Contacts.ContactList) argumentCaptor.getValue();
        assert expectedList.getContactCount() == actualList.getContactCount();

        // The handler is expected to submit one immediate send and to schedule one delayed,
        // cancellable send. Each is checked once by its task name.
        verify(mThreadingService).submit(Mockito.eq("sendContactListNow"), Mockito.any(WISPAProcessThread.class));
        verify(mThreadingService).schedule(Mockito.eq("sendContactListWithDelay"), Mockito.any(WISPACancellableRunnable.class), Mockito.anyLong());
    }

    /**
     * Test that a display contact motion action can be correctly sent to electron.
     */
    @Test
    public void testNotifyDisplayContactMotion()
    {
        MockMetaContact contact = mContacts[0];
        // A DISPLAY_CONTACT motion goes out as a MOTION event holding only the contact's UID
        // inside a DisplayContactMotion.
        WISPAMotion wispaMotion = new WISPAMotion(WISPAMotionType.DISPLAY_CONTACT, contact);
        mHandler.notifyContactsMotion(wispaMotion);

        Contacts.Contact protobufContact = getProtobufContact(contact);
        Contacts.ContactsMotion contactsMotion = Contacts.ContactsMotion.newBuilder()
                .setDisplayContact(Contacts.DisplayContactMotion.newBuilder()
                        .setUid(protobufContact.getUid())
                        .build())
                .build();
        verify(mConnector).sendEvent(WISPANamespace.CONTACTS, WISPAAction.MOTION, contactsMotion);
    }

    /**
     * Test that the notification for notifying contact now available can be correctly sent
     * to electron.
     */
    @Test
    public void testNotifyContactNowAvailableMotion()
    {
        MockMetaContact contact = mContacts[0];
        // The now-available motion is carried in the showNwaNotificationForContact field and, like
        // the display motion, holds only the UID.
        WISPAMotion wispaMotion = new WISPAMotion(WISPAMotionType.NOTIFY_CONTACT_NOW_AVAILABLE, contact);
        mHandler.notifyContactsMotion(wispaMotion);

        Contacts.Contact protobufContact = getProtobufContact(contact);
        Contacts.ContactsMotion contactsMotion = Contacts.ContactsMotion.newBuilder()
                .setShowNwaNotificationForContact(Contacts.NotifyContactNowAvailableMotion.newBuilder()
                        .setUid(protobufContact.getUid())
                        .build())
                .build();
        verify(mConnector).sendEvent(WISPANamespace.CONTACTS, WISPAAction.MOTION, contactsMotion);
    }

    /**
     * Packs a ContactsAction the way requests arrive, as serialized bytes followed by correlator
     * 1, and passes it to handleAction. Each caller sets exactly one field of the action, such as
     * viewAddContact or typingIndicator.
     */
    private void wrapAndSendData(Contacts.ContactsAction action)
    {
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(action.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
    }

    /**
     * Test that the contacts namespace can correctly handle a request to view the add contact window.
     */
    @Test
    public void testViewAddContact()
    {
        // An empty ManageWithOptionsAction with no contact is expected to open the add window with
        // a null source contact.
        Contacts.ContactsAction requestAction = Contacts.ContactsAction.newBuilder()
                .setViewAddContact(Contacts.ManageWithOptionsAction.newBuilder())
                .build();

        wrapAndSendData(requestAction);
        verify(mAckSender).sendAckData();
        verify(mUIService).showAddUserWindow(null);
    }

    /**
     * Test that the contacts namespace can correctly handle a request to add a contact with a specified
     * phone number
     */
    @Test
    public void testViewAddContactWithPhoneNumber() throws OperationNotSupportedException {
        // A single phone number in the request should appear as the first Phone detail of the
        // SourceContact passed to the add window.
        Contacts.ContactsAction requestAction = Contacts.ContactsAction.newBuilder()
                .setViewAddContact(Contacts.ManageWithOptionsAction.newBuilder()
                        .setContact(Contacts.Contact.newBuilder()
                                .addPhone(0, Telephony.PhoneNumber.newBuilder().setValue("1234567890"))))
                .build();
        wrapAndSendData(requestAction);

        verify(mAckSender).sendAckData();
        ArgumentCaptor<SourceContact> sourceContact = ArgumentCaptor.forClass(SourceContact.class);
        verify(mUIService).showAddUserWindow(sourceContact.capture());
        assertEquals("1234567890", sourceContact.getValue()
                .getContactDetails(ContactDetail.Category.Phone).get(0).getDetail());
    }

    /**
     * Test that the contacts namespace can correctly handle a request to add a contact that is taken
     * from an LDAP contact details where no account is currently associated. Tests all of the different
     * options available for this data.
     */
    @Test
    public void testViewAddLDAPContact() throws OperationNotSupportedException
    {
        String workPhone = "1234";
        String homePhone = "5678";
        String mobilePhone = "9123";
        String otherPhone = "4567";
        String email1 = "1234@abc.com";
        String email2 = "5678@def.co.uk";
        String im = "9123@im";
        String workAddress = "Work address";
        String firstName = "John";
        String lastName = "Smith";
        String nickname = "Johnny";
        String org1 = "Work";
        String title = "Worker";

        // Phones are added in work, home, mobile, other order with no type set. They are expected
        // back at indexes 0 to 3 in that same order, so the conversion must keep their order.
        Contacts.Contact ldapContact = Contacts.Contact.newBuilder()
                .addPhone(Telephony.PhoneNumber.newBuilder().setValue(workPhone))
                .addPhone(Telephony.PhoneNumber.newBuilder().setValue(homePhone))
                .addPhone(Telephony.PhoneNumber.newBuilder().setValue(mobilePhone))
                .addPhone(Telephony.PhoneNumber.newBuilder().setValue(otherPhone))
                .addEmail(Contacts.EmailAddress.newBuilder().setAddress(email1))
                .addEmail(Contacts.EmailAddress.newBuilder().setAddress(email2))
                .setIm(Messaging.ChatAddress.newBuilder().setValue(im))
                .addPostal(Contacts.PostalAddress.newBuilder().addLine(workAddress))
                .setIdentity(Contacts.Identity.newBuilder()
                        .setFirstName(firstName)
                        .setLastName(lastName)
                        .setNickname(nickname)
                        .setOrganisation(org1).setJobTitle(title))
                .build();

        Contacts.ContactsAction requestAction = Contacts.ContactsAction.newBuilder()
                .setViewAddContact(Contacts.ManageWithOptionsAction.newBuilder()
                        .setContact(ldapContact))
                .build();
        wrapAndSendData(requestAction);

        verify(mAckSender).sendAckData();
        ArgumentCaptor<SourceContact> sourceContact = ArgumentCaptor.forClass(SourceContact.class);
        verify(mUIService).showAddUserWindow(sourceContact.capture());

        assertEquals(workPhone, sourceContact.getValue()
                .getContactDetails(ContactDetail.Category.Phone).get(0).getDetail());
        assertEquals(homePhone, sourceContact.getValue()
                .getContactDetails(ContactDetail.Category.Phone).get(1).getDetail());
        assertEquals(mobilePhone, sourceContact.getValue()
                .getContactDetails(ContactDetail.Category.Phone).get(2).getDetail());
        assertEquals(otherPhone, sourceContact.getValue()
                .getContactDetails(ContactDetail.Category.Phone).get(3).getDetail());
        assertEquals(email1, sourceContact.getValue()
                .getContactDetails(ContactDetail.Category.Email).get(0).getDetail());
        assertEquals(email2, sourceContact.getValue()
                .getContactDetails(ContactDetail.Category.Email).get(1).getDetail());
        assertEquals(im, sourceContact.getValue()
                .getContactDetails(ContactDetail.Category.InstantMessaging).get(0).getDetail());

        // Identity fields and the first postal line are expected in the source contact's
        // ExtraDetails data map under fixed keys, with the postal line stored under location.
        Map<String, String> extraDetails = (Map<String, String>)sourceContact.getValue().getData("ExtraDetails");
        assertEquals(workAddress, extraDetails.get("location"));
        assertEquals(firstName, extraDetails.get("firstName"));
        assertEquals(lastName, extraDetails.get("lastName"));
        assertEquals(nickname, extraDetails.get("nickname"));
        assertEquals(org1, extraDetails.get("organization"));
        assertEquals(title, extraDetails.get("title"));
        // The display name is expected as first name, a space, then last name; the nickname is not
        // part of it.
        assertEquals(firstName + " " + lastName, sourceContact.getValue().getDisplayName());
    }

    /**
     * Test that the contacts namespace can correctly handle a request to edit a contact by showing the
     * edit contact dialog.
     */
    @Test
    public void testViewEditContact()
    {
        Contacts.ContactsAction requestAction = Contacts.ContactsAction.newBuilder()
                .setViewEditContact(Contacts.ManageWithOptionsAction.newBuilder()
                        .setContact(Contacts.Contact.newBuilder().setUid("123")))
                .build();
        wrapAndSendData(requestAction);

        verify(mAckSender).sendAckData();
        // findMetaContactByMetaUID is not stubbed here, so the argument evaluates to null and the
        // verify expects the edit window to open with null. The lookup made inside the verify is a
        // call on the list mock, not on the handler.
        verify(mUIService).showEditUserWindow(mContactListService.findMetaContactByMetaUID("123"));
    }

    /**
     * Test that the contacts namespace can correctly handle a request to launch the CRM service.
     */
    @Test
    public void testLaunchCrmService() throws URISyntaxException, IOException
    {
        Contacts.ContactsAction requestAction = Contacts.ContactsAction.newBuilder()
                .setViewCrmForContact(Contacts.ContactCrmAction.newBuilder()
                        .setName("Robin")
                        .setNumber("0123456789")
                        .build())
                .build();
        // The two placeholders in the template are expected to be replaced by the action's name
        // and number, in that order, which gives urlPopulated.
        String urlWithPlaceholders = "https://microsoft.com/search?name={SEARCH_VALUE}&number={SEARCH_NUMBER_ONLY}";
        String urlPopulated = "https://microsoft.com/search?name=Robin&number=0123456789";
        ArrayList<UrlServiceTools.UrlService> urlServices = new ArrayList<>();
        urlServices.add(mUrlService);
        List<AnalyticsParameter> analyticsParams = new ArrayList<>();
        // Analytics expects exactly one parameter: Category, set to the CRM service type's
        // analytic name.
        analyticsParams.add(new AnalyticsParameterSimple("Category", ServiceType.CRM.getAnalyticName()));

        // Strict stubbing fails the test if this stub is never used, so the handler must pass the
        // number through extractPlainDnFromAddress. The stub returns it unchanged, so the URL
        // keeps the same digits.
        when(mPhoneNumberUtilsService.extractPlainDnFromAddress("0123456789"))
                .thenReturn("0123456789");

        // Static mocks opened with try-with-resources close at the end of their block, so
        // UrlServiceTools and Desktop are mocked only while the action is handled. The verifies
        // afterwards read calls already recorded on the instance mocks.
        try (MockedStatic<UrlServiceTools> urlServiceToolsMockedStatic
                     = org.mockito.Mockito.mockStatic(UrlServiceTools.class)) {
            urlServiceToolsMockedStatic.when(UrlServiceTools::getUrlServiceTools).thenReturn(mUrlServiceTools);
            when(mUrlServiceTools.getSelectedServices(ServiceType.CRM))
                    .thenReturn(urlServices);
            when(mUrlService.getURL()).thenReturn(urlWithPlaceholders);

            try (MockedStatic<Desktop> desktopMockedStatic = org.mockito.Mockito.mockStatic(Desktop.class)) {
                // Desktop support and the desktop instance are both stubbed, so the browse call
                // lands on mDesktop.
                desktopMockedStatic.when(Desktop::isDesktopSupported).thenReturn(true);
                desktopMockedStatic.when(Desktop::getDesktop).thenReturn(mDesktop);
                wrapAndSendData(requestAction);
            }
        }

        verify(mAckSender).sendAckData();
        verify(mDesktop).browse(new URI(urlPopulated));
        verify(mAnalyticsService).onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED,
                analyticsParams);
    }

    @Test
    public void testTypingIndicator() {
        // The same typing action is sent twice. The first time the recipient UID does not resolve,
        // because an unstubbed lookup returns null; the second time it resolves to a mock
        // MetaContact.
        Contacts.ContactsAction requestAction = Contacts.ContactsAction.newBuilder()
                .setTypingIndicator(Contacts.TypingIndicator.newBuilder()
                        .setIsTyping(true)
                        .setRecipientUid(RECIPIENT_UID)
                        .build())
                .build();
        // Not stubbed yet, so the recipient is unknown: the action runs and nothing is sent.
        wrapAndSendData(requestAction);

        MetaContact metaContact = mock(MetaContact.class);
        when(mContactListService.findMetaContactByMetaUID(RECIPIENT_UID)).thenReturn(metaContact);
        wrapAndSendData(requestAction);

        // Both requests are acknowledged. sendTypingNotification is checked on the spy with the
        // default of exactly one call, so it is expected only for the resolved recipient, with the
        // TYPING state mapped from isTyping true.
        verify(mAckSender, times(2)).sendAckData();
        verify(mHandler).sendTypingNotification(metaContact, OperationSetTypingNotifications.TypingState.TYPING);
    }

    private void setUpMockCompletableFuture()
    {
        // Replaces setUp's runAsync stub with one that runs the task at once on the calling thread
        // and returns mCompletableFuture. The executor argument is ignored, so deferred handler
        // work finishes before the call that triggered it returns.
        completableFutureMockedStatic.when(() -> CompletableFuture.runAsync(any(), any())).thenAnswer(invocationOnMock -> {
            Runnable task = invocationOnMock.getArgument(0);
            task.run();
            return mCompletableFuture;
        });
    }

    /**
     * Create and populate contacts with a set of data.
     */
    private void createMockMetaContacts()
    {
        // Arguments follow the MockMetaContact constructor: UID, display name, presence; work,
        // mobile, home, other and fax numbers; work and home address lines; emails; IM address; an
        // optional extra email; favourite. Only index 0 starts as favourite. Every fixture has an
        // IM address and both address lists, which the expected-protobuf helpers need because
        // protobuf setters reject null.
        mContacts = new MockMetaContact[] {
                new MockMetaContact("123",
                        "Joe Bloggs",
                        new PresenceStatus(1, JabberStatusEnum.OFFLINE),
                        "999",
                        null,
                        null,
                        null,
                        null,
                        Arrays.asList("12 Sample Road", "Exampleton", "Greater London"),
                        Arrays.asList("42 Wallaby Way", "Sydney", "New South Wales"),
                        Arrays.asList("joe.bloggs@fakeurl.com"),
                        "joe.bloggs@fakeurl.com",
                        null,
                        true),
                new MockMetaContact("456",
                        "John Doe",
                        new PresenceStatus(65, JabberStatusEnum.AVAILABLE),
                        "1234567890",
                        "2345678901",
                        null,
                        null,
                        null,
                        Arrays.asList("64 Zoo Lane"),
                        Arrays.asList("221B Baker Street", "Westminster", "Greater London", "221B-SHER", "UK"),
                        Arrays.asList("jdoe1@myspace.com", "doe@a.deer"),
                        "jdoe1@myspace.com",
                        "jdoe1@microsoft.com",
                        false),
                new MockMetaContact("789",
                        "Mrs Smith",
                        new PresenceStatus(35, JabberStatusEnum.IN_MEETING),
                        "118118",
                        null,
                        null,
                        "7762323",
                        null,
                        Arrays.asList("4 Privet Drive", "Little Whinging", "Surrey"),
                        Arrays.asList("The Moon"),
                        Arrays.asList("smith@smithfamily.com"),
                        "smith@smithfamily.com",
                        "smith@microsoft.com",
                        false),
                new MockMetaContact("132",
                        "Jane Bloggs",
                        new PresenceStatus(65, JabberStatusEnum.AVAILABLE),
                        null,
                        null,
                        "999",
                        null,
                        null,
                        Arrays.asList("42 Wallaby Way", "Sydney", "New South Wales"),
                        Arrays.asList("The Moon"),
                        Arrays.asList("jane.bloggs@fakeurl.com"),
                        "jane.bloggs@fakeurl.com",
                        "jane.bloggs@microsoft.com",
                        false)
        };
    }

    private void setUpMockNwaService()
    {
        // Indexes 0 and 2 are watched, 1 and 3 are not. The stubs match the IM contact instance
        // each fixture stores once, so later getIMContact calls hit them, and lenient() allows
        // tests that never ask.
        lenient().when(mNwaService.isContactBeingWatched(mContacts[0].getIMContact())).thenReturn(true);
        lenient().when(mNwaService.isContactBeingWatched(mContacts[1].getIMContact())).thenReturn(false);
        lenient().when(mNwaService.isContactBeingWatched(mContacts[2].getIMContact())).thenReturn(true);
        lenient().when(mNwaService.isContactBeingWatched(mContacts[3].getIMContact())).thenReturn(false);
    }

    /**
     * Translate a set of contacts to a list of contacts in the format that they would be represented
     * in the Protobuf format.
     * @param contacts Set of contacts to be converted.
     * @return Equivalent list of contacts in Protobuf format.
     */
    private Contacts.ContactList getProtobufContacts(MockMetaContact[] contacts)
    {
        // Contacts are added in array order, one converted entry per fixture.
        Contacts.ContactList.Builder listBuilder = Contacts.ContactList.newBuilder();
        for (MockMetaContact contact : contacts) {
            listBuilder.addContact(getProtobufContact(contact));
        }
        return listBuilder.build();
    }

    /**
     * Translate a single contact to the Protobuf format.
     * @param contact Contact to be converted.
     * @return Equivalent contact in Protobuf format.
     */
    private Contacts.Contact getProtobufContact(MockMetaContact contact)
    {
        // Reads the same stubs the handler sees, so the expected flag matches setUpMockNwaService.
        // This query is itself recorded on the mock.
        boolean notifyWhenAvailable = mNwaService.isContactBeingWatched(contact.getIMContact());
        // For this key, getDetail returns the text form of mFavourite, so parsing it gives the
        // fixture's current favourite flag.
        boolean isFavourite = Boolean.valueOf(contact.getDetail("contact_is_favorite"));
        Contacts.Identity identity = Contacts.Identity.newBuilder()
                .setFirstName(contact.getFirstName())
                .setLastName(contact.getLastName())
                .setNickname(contact.getNickname())
                .build();
        Presence.PresenceState presenceState = PresenceConverter.convertToProtobuf(contact.getPresence().getStatus());
        Presence.Status status = Presence.Status.newBuilder()
                .setState(presenceState)
                .build();
        // Fixtures are expected to be typed as IM contacts only.
        Contacts.ContactType types = Contacts.ContactType.newBuilder()
                .setTypeBGContact(false)
                .setTypeIMContact(true)
                .setTypePersonalContact(false)
                .build();
        // Postal entries go work first, then home. Both address lists must be non-null, because
        // addAllLine rejects null.
        Contacts.Contact.Builder contactBuilder = Contacts.Contact.newBuilder()
                .setIdentity(identity)
                .setPresence(status)
                .setUid(contact.getMetaUID())
                .setIm(getProtobufIM(contact.getIMAddress()))
                .setIsFavourite(isFavourite)
                .setNotifyWhenAvailable(notifyWhenAvailable)
                .addAllEmail(contact.getEmails().stream()
                        .map(this::getProtobufEmail)
                        .collect(Collectors.toList()))
                .addPostal(getProtobufPostal(contact.getWorkAddress(), Contacts.PostalAddressType.WORK_ADDRESS))
                .addPostal(getProtobufPostal(contact.getHomeAddress(), Contacts.PostalAddressType.HOME_ADDRESS))
                .setTypes(types);
        // Phones are appended in other, work, mobile, home, fax order, and absent ones are
        // skipped. Protobuf equality compares repeated fields in order, so this order must match
        // the handler's for the DATA verifies to pass. For index 2, which has a work and an other
        // number, the other number comes first.
        if (contact.getOtherPhoneNumber() != null) {
            contactBuilder.addPhone(getProtobufPhone(contact.getOtherPhoneNumber(), Telephony.PhoneNumberType.OTHER_NUMBER));
        }
        if (contact.getWorkPhoneNumber() != null) {
            contactBuilder.addPhone(getProtobufPhone(contact.getWorkPhoneNumber(), Telephony.PhoneNumberType.WORK_NUMBER));
        }
        if (contact.getMobilePhoneNumber() != null) {
            contactBuilder.addPhone(getProtobufPhone(contact.getMobilePhoneNumber(), Telephony.PhoneNumberType.MOBILE_NUMBER));
        }
        if (contact.getHomePhoneNumber() != null) {
            contactBuilder.addPhone(getProtobufPhone(contact.getHomePhoneNumber(), Telephony.PhoneNumberType.HOME_NUMBER));
        }
        if (contact.getFaxPhoneNumber() != null) {
            contactBuilder.addPhone(getProtobufPhone(contact.getFaxPhoneNumber(), Telephony.PhoneNumberType.FAX_NUMBER));
        }
        // Set only when present. For a fixture with no extra email, the expected contact leaves
        // the field unset.
        if (contact.getMicrosoftEmail() != null) {
            contactBuilder.setMicrosoftEmail(getProtobufEmail(contact.getMicrosoftEmail()));
        }
        return contactBuilder.build();
    }

    /**
     * Returns null for a null number. getProtobufContact checks for null before calling, so that
     * branch is not reached from it.
     */
    private Telephony.PhoneNumber getProtobufPhone(String number, Telephony.PhoneNumberType type) {
        if (number == null) {
            return null;
        }
        return Telephony.PhoneNumber.newBuilder().setValue(number).setType(type).build();
    }

    /**
     * Protobuf setters throw NullPointerException on null, so the email must be non-null; the same
     * applies to the IM address below.
     */
    private Contacts.EmailAddress getProtobufEmail(String email)
    {
        return Contacts.EmailAddress.newBuilder().setAddress(email).build();
    }

    private Contacts.PostalAddress getProtobufPostal(List<String> address, Contacts.PostalAddressType type)
    {
        return Contacts.PostalAddress.newBuilder().addAllLine(address).setType(type).build();
    }

    private Messaging.ChatAddress getProtobufIM(String address)
    {
        return Messaging.ChatAddress.newBuilder().setValue(address).build();
    }

    /**
     * Class to represent a contact in the address book for testing.
     */
    private static class MockMetaContact extends MetaContactSkeleton
    {
        private String mUID;
        private String mDisplayName;
        /**
         * Derived in the constructor from the display name rather than passed in.
         */
        private String mFirstName;
        private String mLastName;
        private PresenceStatus mPresence;
        private String mWorkPhoneNumber;
        private String mMobilePhoneNumber;
        private String mHomePhoneNumber;
        private String mOtherPhoneNumber;
        private String mFaxPhoneNumber;
        private List<String> mWorkAddress;
        private List<String> mHomeAddress;
        private List<String> mEmails;
        private String mIMAddress;
        private String mMicrosoftEmail;
        /**
         * Created once per fixture, so every getIMContact call returns the same instance, which
         * the notify-when-available stubs and verifies match on.
         */
        private MockContact mImContact;
        /**
         * Backs both isFavourite and the contact_is_favorite detail. After construction, only
         * setDetail changes it.
         */
        private boolean mFavourite;

        private MockMetaContact(String uid,
                                String displayName,
                                PresenceStatus presence,
                                String workPhoneNumber,
                                String mobilePhoneNumber,
                                String homePhoneNumber,
                                String otherPhoneNumber,
                                String faxPhoneNumber,
                                List<String> workAddress,
                                List<String> homeAddress,
                                List<String> emails,
                                String imAddress,
                                String microsoftEmail,
                                boolean favourite) {
            mUID = uid;
            mDisplayName = displayName;
            // Splitting on a single space needs at least two words: a one-word name throws
            // ArrayIndexOutOfBoundsException at nameSections[1], and any third word is dropped.
            // For example, "A B C" gives first name "A" and last name "B".
            String[] nameSections = mDisplayName.split(" ");
            mFirstName = nameSections[0];
            mLastName = nameSections[1];
            mPresence = presence;
            mWorkPhoneNumber = workPhoneNumber;
            mMobilePhoneNumber = mobilePhoneNumber;
            mHomePhoneNumber = homePhoneNumber;
            mOtherPhoneNumber = otherPhoneNumber;
            mFaxPhoneNumber = faxPhoneNumber;
            mWorkAddress = workAddress;
            mHomeAddress = homeAddress;
            mEmails = emails;
            mIMAddress = imAddress;
            // The IM contact takes the meta UID as its address, and its second argument is passed
            // as null.
            mImContact = new MockContact(uid, null);
            mFavourite = favourite;
            mMicrosoftEmail = microsoftEmail;
        }

        @Override
        public void setDetail(String name, String value)
        {
            // Only the favourite detail is stored, and any other name is ignored.
            // Boolean.parseBoolean treats anything but a case-insensitive "true" as false, so such
            // a value clears the flag.
            if (name.equals("contact_is_favorite")) {
                mFavourite = Boolean.parseBoolean(value);
            }
        }

        /**
         * Counterpart of setDetail: the favourite key returns "true" or "false", and every other
         * name returns an empty string.
         */
        public String getDetail(String name)
        {
            if (name.equals("contact_is_favorite")) {
                return Boolean.toString(mFavourite);
            }
            return "";
        }

        @Override
        public boolean isFavourite() {
            return  mFavourite;
        }

        @Override
        public String getMetaUID()
        {
            return mUID;
        }

        @Override
        public String getNickname() {
            // Returns the whole display name, so expected identities carry the full display name
            // as the nickname.
            return mDisplayName;
        }

        @Override
        public String getFirstName() {
            return mFirstName;
        }

        @Override
        public String getLastName() {
            return mLastName;
        }

        @Override
        public PresenceStatus getPresence()
        {
            return mPresence;
        }

        @Override
        public String getMicrosoftEmail() {
            return mMicrosoftEmail;
        }

        @Override
        public Set<ServerStoredDetails.GenericDetail> getPhoneNumberDetails() {
            // Builds a new HashSet on each call with one typed detail per non-null number, so its
            // size is the number of format calls expected for this contact. Iteration follows the
            // HashSet's order, not the order in which details were added.
            Set<ServerStoredDetails.GenericDetail> phoneNumbersWithTypes = new HashSet<>();
            if (mWorkPhoneNumber != null) {
                ServerStoredDetails.WorkPhoneDetail work = new ServerStoredDetails.WorkPhoneDetail(mWorkPhoneNumber);
                phoneNumbersWithTypes.add(work);
            }
            if (mMobilePhoneNumber != null) {
                ServerStoredDetails.MobilePhoneDetail mobile = new ServerStoredDetails.MobilePhoneDetail(mMobilePhoneNumber);
                phoneNumbersWithTypes.add(mobile);
            }
            if (mHomePhoneNumber != null) {
                PersonalContactDetails.HomePhoneDetail home = new PersonalContactDetails.HomePhoneDetail(mHomePhoneNumber);
                phoneNumbersWithTypes.add(home);
            }
            if (mOtherPhoneNumber != null) {
                PersonalContactDetails.OtherPhoneDetail other = new PersonalContactDetails.OtherPhoneDetail(mOtherPhoneNumber);
                phoneNumbersWithTypes.add(other);
            }
            if (mFaxPhoneNumber != null) {
                ServerStoredDetails.FaxDetail fax = new ServerStoredDetails.FaxDetail(mFaxPhoneNumber);
                phoneNumbersWithTypes.add(fax);
            }
            return phoneNumbersWithTypes;
        }

        /**
         * Used only by getProtobufContact to build the expected phones by type; each may return
         * null.
         */
        public String getWorkPhoneNumber() {
            return mWorkPhoneNumber;
        }

        public String getMobilePhoneNumber() {
            return mMobilePhoneNumber;
        }

        public String getHomePhoneNumber() {
            return mHomePhoneNumber;
        }

        public String getOtherPhoneNumber() {
            return mOtherPhoneNumber;
        }

        public String getFaxPhoneNumber() {
            return mFaxPhoneNumber;
        }

        @Override
        public List<String> getWorkAddress() {
            return mWorkAddress;
        }

        @Override
        public List<String> getHomeAddress() {
            return mHomeAddress;
        }

        @Override
        public List<String> getEmails() {
            return mEmails;
        }

        @Override
        public String getIMAddress() {
            return mIMAddress;
        }

        @Override
        public Contact getIMContact() {
            return mImContact;
        }
    }
}

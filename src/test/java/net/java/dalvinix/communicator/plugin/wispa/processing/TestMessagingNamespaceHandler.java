/*
 * Exercises MessagingNamespaceHandler through its handle* entry points (register, list, create,
 * update, delete, action) and its notify* callbacks. Each test checks the replies the handler
 * sends on a mocked ElectronAPIConnector and its calls into mocked operation sets, history
 * services and the UI service. setUp replaces static entry points (ServiceUtils, AccountUtils,
 * both activators, FileUtils, ActiveFileTransferStore and NamespaceHandler) with Mockito static
 * mocks, and after() closes them, so each test starts and ends with the same static state. Most
 * tests first deliver an OSGi REGISTERED event so the handler holds the IM provider and its
 * operation sets, and many call handleList before sending notifications. The getProtobuf* helpers
 * build the expected protobuf messages separately, from the same event and FileRecord objects the
 * handler reads, and the tests compare them by equality.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Messaging;
import com.metaswitch.maxanalytics.event.ImType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.java.dalvinix.communicator.impl.protocol.jabber.ActiveFileTransferStore;
import net.java.dalvinix.communicator.impl.protocol.jabber.IncomingFileTransferJabberImpl;
import net.java.dalvinix.communicator.impl.protocol.jabber.IncomingFileTransferRequestJabberImpl;
import net.java.dalvinix.communicator.impl.protocol.jabber.OperationSetBasicInstantMessagingJabberImpl;
import net.java.dalvinix.communicator.impl.protocol.jabber.OutgoingFileTransferJabberImpl;
import net.java.dalvinix.communicator.impl.protocol.mock.MockChatRoom;
import net.java.dalvinix.communicator.impl.protocol.mock.MockMultiUserChat;
import net.java.dalvinix.communicator.impl.protocol.mock.MockProvider;
import net.java.dalvinix.communicator.impl.unittest.PrepareProtocolProviderActivator;
import net.java.dalvinix.communicator.plugin.wispa.PrepareWISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.DateConverter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.database.schema.FileHistoryTable;
import net.java.dalvinix.communicator.service.filehistory.FileHistoryService;
import net.java.dalvinix.communicator.service.filehistory.FileRecord;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.FileTransfer;
import net.java.dalvinix.communicator.service.protocol.ImMessage;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationNotSupportedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetFileTransfer;
import net.java.dalvinix.communicator.service.protocol.OperationSetMultiUserChat;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveryFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageReceivedEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferCreatedEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferProgressEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferRequestEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveryFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.FileUtils;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Hasher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Answers;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;

@ExtendWith(MockitoExtension.class)
public class TestMessagingNamespaceHandler
{
    /**
     * Group chat identifier shared by the requests, the stubbed findRoom calls and the expected
     * protobufs. getProtobufChat uses it as both the uid and the recipient of every group chat, so
     * changing it here changes the requests and the expectations together.
     */
    private static final String CHAT_ID = "random-group-chat-id@randomserver.com";

    /**
     * Handler under test, rebuilt in setUp for each test around the mocked connector. Its static
     * mProgressUpdateLastSendTime map is not rebuilt, so the progress tests clear or seed that map
     * themselves.
     */
    private MessagingNamespaceHandler mHandler;

    /**
     * Created with mock() in setUp rather than by the extension. Every outbound event the tests
     * check passes through its sendEvent, and getClient(MESSAGING) is stubbed to return mClient.
     */
    ElectronAPIConnector mConnector;
    @Mock
    SocketIOClient mClient;
    @Mock
    AckRequest mAckSender;
    @Mock
    BundleContext mBundleContext;
    @Mock
    ProtocolProviderService mIMProvider;
    @Mock
    AnalyticsService mAnalyticsService;
    @Mock
    InsightsService mInsightService;
    @Mock
    PhoneNumberUtilsService mPhoneNumberUtilsService;
    @Mock
    ConfigurationService mConfigurationService;
    @Mock
    ScopedConfigurationService mGlobal;
    @Mock
    OperationSetBasicInstantMessagingJabberImpl mOpSet;
    @Mock
    OperationSetMultiUserChat mOpSetGroup;
    @Mock
    OperationSetFileTransfer mOpSetFile;
    @Mock
    ServiceEvent mServiceEvent;
    @Mock
    ServiceReference mServiceReference;
    @Mock
    Bundle mBundle;
    @Mock
    MessageHistoryService mMessageHistoryService;
    @Mock
    FileHistoryService mFileHistoryService;
    @Mock
    GlobalDisplayDetailsService mDisplayDetailsService;
    /**
     * Deep stubs make unstubbed lookups such as findMetaContactByContact return a mock instead of
     * null. Tests that need a missing contact therefore stub the null explicitly, as
     * testHandleCreateNoContact and the SMS history tests do.
     */
    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    MetaContactListService mContactListService;
    @Mock
    ResourceManagementService mResourceService;
    @Mock
    UIService mUIService;
    /**
     * Built with mock() in setUp. Its account address is stubbed to mUserAddress, which the
     * expected-chat helpers treat as the local user.
     */
    AccountID mAccountID;

    @Mock
    MockProvider mockProvider;
    @Mock
    MockMultiUserChat mockMultiUserChat;
    @Mock
    IncomingFileTransferRequestJabberImpl mIncomingFileRequest;
    @Mock
    IncomingFileTransferJabberImpl mIncomingFileTransfer;
    @Mock
    OutgoingFileTransferJabberImpl mOutgoingFileTransfer;
    @Mock
    FileTransferRequestEvent mFileTransferRequestEvent;
    @Mock
    FileTransferCreatedEvent mFileTransferCreatedEvent;
    @Mock
    FileTransferStatusChangeEvent mFileTransferStatusChangeEvent;
    @Mock
    FileTransferProgressEvent mFileTransferProgressEvent;
    @Mock
    ImMessage mMessage;
    @Mock
    Contact mContact;
    @Mock
    Date mDate;
    @Mock
    MetaContact mMetaContact;
    /**
     * RETURNS_MOCKS lets unstubbed chat room calls return mocks or empty values instead of null.
     * The group tests stub only the subject, joined, muted and member calls and then count how
     * often they were read.
     */
    @Mock(answer = Answers.RETURNS_MOCKS)
    ChatRoom mChatRoom;
    @Mock
    ChatRoomMember mChatRoomMember;
    /**
     * Local user's address. getProtobufChat treats any event whose contact address equals this
     * value as sent by the user, giving it an empty author and a filled recipient, and leaves it
     * out of the participants.
     */
    private String mUserAddress = "user@test.test";

    /**
     * Outgoing one-to-one message reused by the notification and queuing tests. Because it is one
     * object, its timestamp and content stay the same in what the handler sends and in the
     * expected chat built from it.
     */
    private MockMessageDeliveredEvent sampleMessage;

    // First chat contains 1 outgoing and 2 incoming messages
    private List<MessageEvent> mFirstChat;
    // Second chat contains 3 outgoing and 2 incoming messages
    private List<MessageEvent> mSecondChat;
    /**
     * Six group events in CHAT_ID: an outgoing and an incoming message, a subject change, a failed
     * message, and join and leave status events. The mute and status tests return this list from
     * findLastForThread and expect it back as the full group chat.
     */
    private List<MessageEvent> mGroupChat;
    // Inactive group chat whose events have a null chat room and include a "left" status message
    private List<MessageEvent> mInactiveGroupChatWithNullRoom;
    // Active group chat whose events have a null chat room and include a "left" status message
    private List<MessageEvent> mActiveGroupChatWithNullRoom;
    // File chat contains 2 incoming and 2 outgoing files
    private List<FileRecord> mFileChat;

    /**
     * Static mocks opened in setUp. Each one must be closed in after(), because Mockito allows
     * only one static mock per class on a thread, and one left open would make the next test's
     * mockStatic call fail.
     */
    private MockedStatic<ServiceUtils> serviceUtilsMockedStatic;
    /**
     * Service registry passed to both activator preparation helpers; it is filled with the mocked
     * services in setUp before those helpers run.
     */
    private final ServiceMap mServiceMap = new ServiceMap();
    private MockedStatic<ProtocolProviderActivator> protocolProviderActivatorMockedStatic;
    private MockedStatic<WISPAActivator> wispaActivatorMockedStatic;
    private MockedStatic<AccountUtils> accountUtilsMockedStatic;
    private MockedStatic<NamespaceHandler> namespaceHandlerMockedStatic;
    private MockedStatic<FileUtils> fileUtilsMockedStatic;
    private MockedStatic<ActiveFileTransferStore> activeFileTransferStoreMockedStatic;

    @BeforeEach
    public void setUp()
    {
        // getServices is replaced so that it runs the supplied callback's onServicesRegistered at
        // once, on the calling thread, and returns null. Code that waits for that callback
        // therefore goes on synchronously instead of on a later service event.
        serviceUtilsMockedStatic = Mockito.mockStatic(ServiceUtils.class);
        serviceUtilsMockedStatic.when(
                        () -> ServiceUtils.getServices((BundleContext) any(),
                                                       (Class[]) any(),
                                                       (ServiceUtils.MultiServiceCallback) any()))
                .thenAnswer(invocationOnMock -> {
                    ServiceUtils.MultiServiceCallback callback =
                            invocationOnMock.getArgument(2);
                    callback.onServicesRegistered();
                    return null;
                });

        // Registers each mocked service in the map by its type; the activator static mocks
        // prepared below are given this map.
        mServiceMap.put(mDisplayDetailsService);
        mServiceMap.put(mContactListService);
        mServiceMap.put(mResourceService);
        mServiceMap.put(mMessageHistoryService);
        mServiceMap.put(mFileHistoryService);
        mServiceMap.put(mUIService);
        mServiceMap.put(mAnalyticsService);
        mServiceMap.put(mInsightService);
        mServiceMap.put(mPhoneNumberUtilsService);
        mServiceMap.put(mConfigurationService);
        mServiceMap.put(mBundleContext);
        // The threading service is registered under a name, with a test implementation instead of
        // a Mockito mock.
        mServiceMap.putService("ThreadingService", new MockThreadingService());
        // Lenient because not every test reaches code that asks for the global scoped
        // configuration. Under MockitoExtension strict stubs, an unused strict stub would fail
        // those tests as unnecessary.
        lenient().when(mConfigurationService.global()).thenReturn(mGlobal);

        // Both helpers return MockedStatic handles built around the service map; the test keeps
        // them only so that after() can close them.
        protocolProviderActivatorMockedStatic = PrepareProtocolProviderActivator.prepareMocks(mServiceMap);
        wispaActivatorMockedStatic = PrepareWISPAActivator.prepareMocks(mServiceMap);

        // These four classes get no stubs here except the AccountUtils pair below, so their static
        // methods return Mockito defaults unless a test stubs one, as testOpenFileFail does for
        // FileUtils.openFileOrFolder.
        accountUtilsMockedStatic = Mockito.mockStatic(AccountUtils.class);
        namespaceHandlerMockedStatic = Mockito.mockStatic(NamespaceHandler.class);
        fileUtilsMockedStatic = Mockito.mockStatic(FileUtils.class);
        activeFileTransferStoreMockedStatic = Mockito.mockStatic(ActiveFileTransferStore.class);

        mAccountID = mock(AccountID.class);

        mConnector = mock(ElectronAPIConnector.class);

        // The handler's IM provider and account come from AccountUtils. These stubs point them at
        // mIMProvider and mAccountID, the same objects that registerOSGIService wires up, so both
        // routes agree.
        accountUtilsMockedStatic.when(AccountUtils::getImProvider).thenReturn(mIMProvider);
        accountUtilsMockedStatic.when(AccountUtils::getImAccount).thenReturn(mAccountID);

        // Must run before the history stub below, which hands the chat lists built here to
        // findLastForAllThreads.
        createMockChats();

        lenient().when(mAccountID.getAccountAddress()).thenReturn(mUserAddress);

        // The limit 25 must match the handler's argument exactly. Any other value would return
        // Mockito's default empty list, and testHandleList would then see neither message thread.
        lenient().when(mMessageHistoryService.findLastForAllThreads(25)).
                thenReturn(Arrays.asList(mFirstChat, mSecondChat));
        // A fixed connectivity state for the client: isChannelOpen always reports true for the
        // mocked client.
        lenient().when(mClient.isChannelOpen()).thenReturn(true);
        // The chain service event, then reference, then bundle is stubbed so serviceChanged can
        // read the bundle state; that state is a fixed value.
        lenient().when(mServiceEvent.getServiceReference()).thenReturn(mServiceReference);
        lenient().when(mServiceReference.getBundle()).thenReturn(mBundle);
        lenient().when(mBundle.getState()).thenReturn(4);
        // Lets the handler fetch the mocked Socket.IO client for the messaging namespace from the
        // connector.
        lenient().when(mConnector.getClient(WISPANamespace.MESSAGING)).thenReturn(mClient);

        // Stores the mocked bundle context on the static WISPAActivator; the registration helpers
        // stub getService on this same mock.
        WISPAActivator.setBundleContext(mBundleContext);

        mHandler = new MessagingNamespaceHandler(mConnector);
        // Gives the static Hasher a fixed salt for the length of each test; after() resets it so
        // the value does not carry over to later tests.
        Hasher.setSalt("1234567890");

        // Outgoing event: the peer is the remote address and the author is the local user, so
        // getProtobufChat gives it an empty author and the peer as recipient, with uid "im-" plus
        // the peer.
        sampleMessage = new MockMessageDeliveredEvent(
                "lionel.richie@island.com",
                mUserAddress,
                MessageEvent.CHAT_MESSAGE,
                "uid-8",
                "It's not you I'm looking for");
    }

    @AfterEach
    public void after()
    {
        // The salt is reset first; then every static mock is closed so the next test, or another
        // test class on the same thread, can open fresh ones.
        Hasher.setSalt("");

        serviceUtilsMockedStatic.close();
        protocolProviderActivatorMockedStatic.close();
        wispaActivatorMockedStatic.close();
        accountUtilsMockedStatic.close();
        namespaceHandlerMockedStatic.close();
        fileUtilsMockedStatic.close();
        activeFileTransferStoreMockedStatic.close();
    }

    /**
     * Sends a list request with an empty filter and correlator 1. Several tests call it to emulate
     * the client fetching its chat list before notifications arrive.
     */
    private void invokeHandleList()
    {
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(new byte[0]);  // Empty byte array because we don't need to read a filter
        argsList.add(correlator);
        // MultiTypeArgs holds the arguments in the order every request in this class uses: the
        // protobuf payload bytes first and the integer correlator second.
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleList(mClient, multiTypeArgs, mAckSender);
    }

    private void registerOSGIService()
    {
        // The first four stubs are strict, so a test that calls this helper fails if the handler
        // stops reading the service, the protocol name, the account ID or the event type. The
        // operation set stubs are lenient because only some tests use each set.
        when(mBundleContext.getService((ServiceReference) any())).thenReturn(mIMProvider);
        when(mIMProvider.getProtocolName()).thenReturn("Jabber");
        when(mIMProvider.getAccountID()).thenReturn(mAccountID);
        when(mServiceEvent.getType()).thenReturn(ServiceEvent.REGISTERED);
        lenient().when(mIMProvider.getOperationSet(OperationSetBasicInstantMessaging.class)).thenReturn(mOpSet);
        lenient().when(mIMProvider.getOperationSet(OperationSetMultiUserChat.class)).thenReturn(mOpSetGroup);
        lenient().when(mIMProvider.getOperationSet(OperationSetFileTransfer.class)).thenReturn(mOpSetFile);
        // Return empty chat room list from getCurrentlyJoinedChatRooms
        lenient().when(mOpSetGroup.getCurrentlyJoinedChatRooms()).thenReturn(new ArrayList<ChatRoom>());

        // Must come after the stubs above, because serviceChanged reads them on the calling
        // thread.
        mHandler.serviceChanged(mServiceEvent);
    }

    private void unregisterOSGIService()
    {
        // Delivers an UNREGISTERING event for the same provider. Unlike registration it stubs no
        // account ID or operation sets, and all of its stubs are strict.
        when(mBundleContext.getService((ServiceReference) any())).thenReturn(mIMProvider);
        when(mIMProvider.getProtocolName()).thenReturn("Jabber");
        when(mServiceEvent.getType()).thenReturn(ServiceEvent.UNREGISTERING);
        // Return empty chat room list from getCurrentlyJoinedChatRooms
        when(mOpSetGroup.getCurrentlyJoinedChatRooms()).thenReturn(new ArrayList<ChatRoom>());

        // The handler receives this event before any registration in testHandleCreateNoService,
        // which is what leaves it without a provider there.
        mHandler.serviceChanged(mServiceEvent);
    }

    @Test
    public void testRegister()
    {
        // Register uses the same two-argument layout as the other requests, with an empty payload.
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(new byte[0]);  // Empty byte array because we don't need to read a filter
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleRegister(mClient, multiTypeArgs, mAckSender);

        // Register replies with a fixed acknowledgement text and stores the requesting client on
        // the connector under this handler's namespace.
        verify(mAckSender).sendAckData("REGISTERED MESSAGING");
        verify(mConnector).setClient(mHandler.getNamespace(), mClient);
    }

    @Test
    public void testHandleList()
    {
        // A list request after registration must acknowledge with no data and then send one
        // DATA_LIST holding the two message threads and one file chat, in the order
        // getProtobufChatList builds.
        registerOSGIService();

        List<List<FileRecord>> fileHistoryList = new ArrayList<>();
        fileHistoryList.add(mFileChat);
        Messaging.ChatList list = getProtobufChatList();

        // A single file thread. Its records all share mContact, whose stubbed address becomes both
        // the file chat's uid suffix and its only participant.
        when(mFileHistoryService.findLastForAll(25)).thenReturn(fileHistoryList);
        when(mContact.getAddress()).thenReturn("01234@abc.com");

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(new byte[0]);  // Empty byte array because we don't need to read a filter
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleList(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        // Equality with the built ChatList pins the chat order, the message order within each chat
        // and every field getProtobufChat and getProtobufFileChat set.
        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA_LIST, list);
    }

    @Test
    public void testHandleCreate()
    {
        // An IM create request must build a message from the content, send it to a Contact and
        // report SEND_IM to analytics.
        registerOSGIService();

        // The recipient address is passed through to the handler; the test checks only that a
        // contact send happens, not which contact it goes to.
        Messaging.ChatAddress recipient = Messaging.ChatAddress.newBuilder()
                        .setValue("1234@domain").build();
        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                        .setUid("ID1")
                        .setRecipient(recipient)
                        .setContent("Lorem ipsum thingy...")
                        .setType(Messaging.MessageType.IM)
                        .build();
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestMessage.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleCreate(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        // The message text must reach createMessage unchanged.
        verify(mOpSet).createMessage("Lorem ipsum thingy...");
        verify(mOpSet).sendInstantMessage((Contact) any(), (ImMessage) any());
        verify(mAnalyticsService).onEvent(AnalyticsEventType.SEND_IM);
    }

    @Test
    public void testHandleCreateNoContact()
    {
        registerOSGIService();
        // The account unique ID argument is whatever the unstubbed getter on mAccountID returns,
        // so this stub matches only if the handler passes that same value. When no meta contact is
        // found, the request is still acknowledged but nothing is sent.
        when(mContactListService.findMetaContactByContact("nobody@domain",
                mAccountID.getAccountUniqueID())).thenReturn(null);

        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                .setUid("ID1")
                .setRecipient(Messaging.ChatAddress.newBuilder().setValue("nobody@domain"))
                .setContent("Lorem ipsum thingy...")
                .setType(Messaging.MessageType.IM)
                .build();
        List<Object> argsList = new ArrayList<>();
        argsList.add(requestMessage.toByteArray());
        argsList.add(1);
        mHandler.handleCreate(mClient, new MultiTypeArgs(argsList), mAckSender);

        verify(mAckSender).sendAckData();
        // Checks that no contact send happens at all, whatever the arguments.
        verify(mOpSet, never()).sendInstantMessage((Contact) any(), (ImMessage) any());
    }

    @Test
    public void testHandleCreateSMS()
    {
        // SMS requests must use the String-address overload of sendInstantMessage, where IM uses
        // the Contact overload; both count as SEND_IM.
        registerOSGIService();

        Messaging.ChatAddress recipient = Messaging.ChatAddress.newBuilder().setValue("12345678").build();
        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                .setUid("ID1")
                .setRecipient(recipient)
                .setContent("Lorem ipsum thingy...")
                .setType(Messaging.MessageType.SMS)
                .build();
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestMessage.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleCreate(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mOpSet).createMessage("Lorem ipsum thingy...");
        // The cast picks the String overload, so a Contact send would not satisfy this check.
        verify(mOpSet).sendInstantMessage((String) any(), (ImMessage) any());
        verify(mAnalyticsService).onEvent(AnalyticsEventType.SEND_IM);
    }

    @Test
    public void testHandleCreateFileTransfer()
    {
        // For FILE_TRANSFER the content field carries the local path, and the handler must call
        // sendFile on the file operation set with a contact and two strings.
        registerOSGIService();

        Messaging.ChatAddress recipient = Messaging.ChatAddress.newBuilder().setValue("12345678").build();
        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                .setUid("fileID")
                .setRecipient(recipient)
                .setContent("file/path")
                .setType(Messaging.MessageType.FILE_TRANSFER)
                .build();
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestMessage.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleCreate(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mOpSetFile).sendFile((Contact) any(), (String) any(), (String) any());
    }

    @Test
    public void testHandleCreateGroupMessage() throws OperationFailedException, OperationNotSupportedException
    {
        // GROUP requests find the room through findRoom(CHAT_ID) and send through the room with a
        // false flag, reporting SEND_GROUP_IM rather than SEND_IM.
        registerOSGIService();

        Messaging.ChatAddress recipient = Messaging.ChatAddress.newBuilder()
                .setValue(CHAT_ID).build();
        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                .setUid("ID1")
                .setRecipient(recipient)
                .setContent("Lorem ipsum thingy...")
                .setType(Messaging.MessageType.GROUP)
                .build();
        // Without this stub findRoom would return null from the plain mock, and the room send
        // could not be checked.
        when(mOpSetGroup.findRoom(CHAT_ID)).thenReturn(mChatRoom);
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestMessage.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleCreate(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mChatRoom).sendMessage((ImMessage) any(), eq(false));
        verify(mAnalyticsService).onEvent(AnalyticsEventType.SEND_GROUP_IM);
    }

    @Test
    public void testHandleCreateNoService()
    {
        // With the provider unregistered, a create request is acknowledged and parked in
        // mQueuedActions; the later registration must drain the queue. The request has no type or
        // recipient because only the queuing is checked.
        unregisterOSGIService();

        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                .setUid("ID1")
                .setContent("Lorem ipsum thingy...")
                .build();
        // Guards that the queue starts empty, so the next assertion proves this request added to
        // it.
        assertTrue(mHandler.mQueuedActions.isEmpty());
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestMessage.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleCreate(mClient, multiTypeArgs, mAckSender);
        assertFalse(mHandler.mQueuedActions.isEmpty());
        // Registration is what empties the queue; the checks before and after it fix that order.
        registerOSGIService();
        assertTrue(mHandler.mQueuedActions.isEmpty());

        verify(mAckSender).sendAckData();
    }

    @Test
    public void testHandleAcceptFileTransfer() throws OperationNotSupportedException
    {
        // A chat update whose file message is TRANSFER_PREPARING must accept the incoming
        // transfer, using the message uid as the transfer ID.
        registerOSGIService();

        Messaging.FileTransferInfo fileTransferInfo = Messaging.FileTransferInfo.newBuilder()
                .setTransferStatus(Messaging.TransferStatus.TRANSFER_PREPARING)
                .build();
        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                .setUid("fileID")
                .setType(Messaging.MessageType.FILE_TRANSFER)
                .setFileTransferInfo(fileTransferInfo)
                .build();
        Messaging.Chat requestChat = Messaging.Chat.newBuilder()
                .setUid(CHAT_ID)
                .addMessage(requestMessage)
                .build();
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestChat.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mOpSetFile).acceptFileTransfer("fileID");
    }

    @Test
    public void testHandleRetryFileTransfer() throws OperationNotSupportedException
    {
        // TRANSFER_WAITING means a resend: the handler must look up the stored record by uid and
        // call sendFile with the record's contact and the same uid as the transfer ID.
        registerOSGIService();

        Messaging.FileTransferInfo fileTransferInfo = Messaging.FileTransferInfo.newBuilder()
                .setTransferStatus(Messaging.TransferStatus.TRANSFER_WAITING)
                .build();
        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                .setUid("fileID")
                .setType(Messaging.MessageType.FILE_TRANSFER)
                .setFileTransferInfo(fileTransferInfo)
                .build();
        Messaging.Chat requestChat = Messaging.Chat.newBuilder()
                .setUid(CHAT_ID)
                .addMessage(requestMessage)
                .build();
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestChat.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        File storedFile = new File("abc");
        FileRecord storedFileRecord = new FileRecord(
                mContact,
                true,
                new Date(),
                storedFile,
                FileHistoryTable.STATUS.WAITING,
                "fileID",
                true,
                0,
                100);

        // Set up storedFileRecord so the handler passes checks
        when(mFileHistoryService.findByID("fileID")).thenReturn(storedFileRecord);

        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mOpSetFile).sendFile(eq(mContact), (String) any(), eq("fileID"));
    }

    @Test
    public void testHandleCancelFileRequest() throws OperationNotSupportedException
    {
        // TRANSFER_CANCELLED must cancel the transfer with the message uid as its ID.
        registerOSGIService();

        Messaging.FileTransferInfo fileTransferInfo = Messaging.FileTransferInfo.newBuilder()
                .setTransferStatus(Messaging.TransferStatus.TRANSFER_CANCELLED)
                .build();
        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                .setUid("fileID")
                .setType(Messaging.MessageType.FILE_TRANSFER)
                .setFileTransferInfo(fileTransferInfo)
                .build();
        Messaging.Chat requestChat = Messaging.Chat.newBuilder()
                .setUid(CHAT_ID)
                .addMessage(requestMessage)
                .build();
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestChat.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mOpSetFile).cancelFileTransfer("fileID");
    }

    @Test
    public void testHandleUpdateGroupParticipants() throws OperationFailedException, OperationNotSupportedException
    {
        // An update that carries an empty other-participants list, for a room with one member,
        // must open the remove dialog for that member and for the meta contact found by its
        // address.
        registerOSGIService();

        Messaging.Chat requestChat = Messaging.Chat.newBuilder()
                .setUid(CHAT_ID)
                .setOtherParticipants(Messaging.Participants.newBuilder())
                .build();

        List<ChatRoomMember> members = new ArrayList<>();
        members.add(mChatRoomMember);

        when(mOpSetGroup.findRoom(CHAT_ID)).thenReturn(mChatRoom);
        when(mChatRoom.getMembers()).thenReturn(members);
        when(mChatRoomMember.getContactAddressAsString()).thenReturn("123@im.abc.com");
        // The unique ID argument is the value of the unstubbed getter, as in
        // testHandleCreateNoContact.
        when(mContactListService.findMetaContactByContact("123@im.abc.com", mAccountID.getAccountUniqueID())).thenReturn(mMetaContact);

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestChat.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mUIService).showRemoveDialog(mMetaContact, mChatRoomMember);
    }

    @Test
    public void testHandleLeaveGroup() throws OperationFailedException, OperationNotSupportedException
    {
        // hasLeft true in the group info must open the leave dialog for the room found by CHAT_ID.
        registerOSGIService();

        Messaging.GroupChatInfo groupChatInfo = Messaging.GroupChatInfo.newBuilder()
                .setHasLeft(true)
                .build();
        Messaging.Chat requestChat = Messaging.Chat.newBuilder()
                .setUid(CHAT_ID)
                .setGroupChatInfo(groupChatInfo)
                .build();

        when(mOpSetGroup.findRoom(CHAT_ID)).thenReturn(mChatRoom);

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestChat.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mUIService).showLeaveDialog(mChatRoom);
    }

    @Test
    public void testHandleUpdateGroupMute() throws OperationFailedException, OperationNotSupportedException
    {
        // The request sets isMuted true while the room reports not muted, so the handler must
        // toggle mute and then send the refreshed chat, rebuilt from the group history with
        // hasLeft false.
        registerOSGIService();

        Messaging.GroupChatInfo groupChatInfo = Messaging.GroupChatInfo.newBuilder()
                .setIsMuted(true)
                .build();
        Messaging.Chat requestChat = Messaging.Chat.newBuilder()
                .setUid(CHAT_ID)
                .setGroupChatInfo(groupChatInfo)
                .build();

        Messaging.Chat chatReply = getProtobufChat(mGroupChat, "lionel.richie@island.com", false);

        List<ChatRoomMember> members = new ArrayList<>();
        members.add(mChatRoomMember);

        when(mOpSetGroup.findRoom(CHAT_ID)).thenReturn(mChatRoom);
        // not muted so the handler sends the toggleMute command
        when(mChatRoom.getSubject()).thenReturn("Group Chat 1");
        when(mChatRoom.isMuted()).thenReturn(false);
        when(mChatRoom.isJoined()).thenReturn(true);
        when(mChatRoom.getMembers()).thenReturn(members);
        // The single member's address becomes the expected chat's only other participant.
        when(mChatRoomMember.getContactAddressAsString()).thenReturn("lionel.richie@island.com");
        when(mMessageHistoryService.findLastForThread(anyString(), eq(25)))
                .thenReturn(mGroupChat);

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestChat.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        // These counts fix how often the handler reads the room in this call: two subject reads,
        // two mute reads and three joined checks. A change to how the chat is rebuilt will change
        // them.
        verify(mChatRoom, times(2)).getSubject();
        verify(mChatRoom, times(2)).isMuted();
        verify(mChatRoom, times(3)).isJoined();
        verify(mChatRoom).toggleMute();
        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, chatReply);
    }

    @Test
    public void testHandleDeleteFileTransferRecord()
    {
        // Deleting by message uid removes the history record and sends a DELETED event describing
        // the removed record.
        registerOSGIService();

        Messaging.ChatMessage requestMessage = Messaging.ChatMessage.newBuilder()
                .setUid("fileID")
                .build();
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(requestMessage.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        // The record's own ID differs from the request uid; the removal uses the request uid,
        // while the expected event takes its uid from the record.
        FileRecord storedFileRecord = new FileRecord(
                mContact,
                false,
                new Date(),
                new File("failed"),
                FileHistoryTable.STATUS.FAILED,
                "failed",
                false,
                0,
                100);

        when(mFileHistoryService.findByID("fileID")).thenReturn(storedFileRecord);
        when(mContact.getAddress()).thenReturn("01234@abc.com");

        mHandler.handleDelete(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mFileHistoryService).removeByID("fileID");

        // Outbound failed record: empty author, the contact as recipient, TRANSFER_FAILED with
        // FAILED delivery, edited true, and 0 of 100 bytes.
        Messaging.Chat fileChat = getProtobufFileSingletonChat(
                storedFileRecord,
                "01234@abc.com",
                Messaging.TransferStatus.TRANSFER_FAILED,
                Messaging.DeliveryStatus.FAILED,
                true,
                0,
                100);

        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DELETED, fileChat);
    }

    @Test
    public void testNotifyNewMessage()
    {
        // After a list request, a delivered message must produce one DATA delta chat with the peer
        // as the sole participant and "im-" plus the peer as uid.
        registerOSGIService();
        invokeHandleList();

        Messaging.Chat outgoing = getProtobufChat(
                Collections.singletonList(sampleMessage),
                "lionel.richie@island.com", true);
        mHandler.notifyUpdateChat(sampleMessage);
        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, outgoing);
    }

    @Test
    public void testNotifyNewSMSMessage()
    {
        // The phone number passes through formatNumberToLocalOrE164 twice; the stub returns it
        // unchanged, so the expected uid is "sms-87654321".
        registerOSGIService();
        invokeHandleList();

        MockMessageDeliveredEvent newMessage = new MockMessageDeliveredEvent(
                "87654321",
                mUserAddress,
                MessageEvent.SMS_MESSAGE,
                "uid-8",
                "It's you I'm looking for");
        Messaging.Chat outgoing = getProtobufChat(
                Collections.singletonList(newMessage),
                "87654321", true);
        when(mPhoneNumberUtilsService.formatNumberToLocalOrE164("87654321"))
                .thenReturn("87654321");
        mHandler.notifyUpdateChat(newMessage);
        verify(mPhoneNumberUtilsService, Mockito.times(2)).formatNumberToLocalOrE164("87654321");
        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, outgoing);
    }

    @Test
    public void testNotifyNewGroupMessage()
    {
        // Outgoing group message from the local user: the expected chat has no other participants,
        // CHAT_ID as uid and recipient, and group info with hasLeft false and subject "Group Chat
        // 1".
        registerOSGIService();
        invokeHandleList();

        MockChatRoomMessageDeliveredEvent newMessage = new MockChatRoomMessageDeliveredEvent(
                CHAT_ID,
                mUserAddress,
                MessageEvent.GROUP_MESSAGE,
                "uid-99",
                "I'm sending the last message",
                false,
                "Group Chat 1");
        Messaging.Chat outgoing = getProtobufChat(
                Collections.singletonList(newMessage),
                mUserAddress, true);
        when(mChatRoom.getSubject()).thenReturn("Group Chat 1");
        when(mChatRoom.isJoined()).thenReturn(true);
        when(mChatRoom.isMuted()).thenReturn(false);

        mHandler.notifyUpdateChat(newMessage);

        // Two subject reads and three joined checks are fixed for one delivered group message.
        verify(mChatRoom, times(2)).getSubject();
        verify(mChatRoom, times(3)).isJoined();
        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, outgoing);
    }

    @Test
    public void testNotifyNewStatusMessage()
    {
        // A subject-change status event must produce two DATA events: the full group chat reloaded
        // from history, and the delta holding the status. The delta's content
        // "subject,<address>,hi" reduces to "hi" with CHANGE_SUBJECT.
        registerOSGIService();
        invokeHandleList();

        MockChatRoomMessageDeliveredEvent newMessage = new MockChatRoomMessageDeliveredEvent(
                CHAT_ID,
                mUserAddress,
                MessageEvent.STATUS_MESSAGE,
                "uid-99",
                "subject,lionel.richie@island.com,hi",
                false,
                "Group Chat 1");
        Messaging.Chat outgoing = getProtobufChat(
                Collections.singletonList(newMessage),
                "lionel.richie@island.com", true);
        Messaging.Chat chatReply = getProtobufChat(mGroupChat, "lionel.richie@island.com", false);

        when(mMessageHistoryService.findLastForThread(anyString(), eq(25)))
                .thenReturn(mGroupChat);
        when(mChatRoom.getSubject()).thenReturn("Group Chat 1");
        when(mChatRoom.getMembers()).thenReturn(Collections.singletonList(mChatRoomMember));
        when(mChatRoomMember.getContactAddressAsString()).thenReturn("lionel.richie@island.com");
        when(mChatRoom.isJoined()).thenReturn(true);
        mHandler.notifyUpdateChat(newMessage);

        // The counts cover both chats sent in this call: four subject reads, and two reads each of
        // the member list and of the member's address.
        verify(mChatRoom, times(4)).getSubject();
        verify(mChatRoom, times(2)).getMembers();
        verify(mChatRoomMember, times(2)).getContactAddressAsString();
        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, chatReply);
        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, outgoing);
    }

    @Test
    public void testNotifyMessageReceivedImEventTelemetry()
    {
        // A received IM must log one Insights event named "IM - Receive message" whose Type
        // property is the CHAT value; the group and SMS variants below differ only in the ImType
        // they expect.
        registerOSGIService();
        invokeHandleList();

        MockMessageReceivedEvent receivedEvent = new MockMessageReceivedEvent(
                "lionel.richie@island.com",
                "lionel.richie@island.com",
                MessageEvent.CHAT_MESSAGE,
                "uid-2",
                "Is it me you're looking for?",
                true);
        mHandler.notifyUpdateChat(receivedEvent);

        ArgumentCaptor<InsightsEvent> captor = ArgumentCaptor.forClass(InsightsEvent.class);
        verify(mInsightService).logEvent(captor.capture());
        InsightsEvent capturedEvent = captor.getValue();
        // Only one logEvent call is allowed, since verify without a count means exactly once.
        assertEquals(capturedEvent.getEventType(), "IM - Receive message");
        assertEquals(capturedEvent.getProperties(), Map.of("Type", ImType.CHAT.getValue$maxanalytics()));
    }

    @Test
    public void testNotifyMessageReceivedGroupImEventTelemetry()
    {
        // A received group message must report the GROUP_CHAT value.
        registerOSGIService();
        invokeHandleList();

        MockChatRoomMessageReceivedEvent receivedEvent = new MockChatRoomMessageReceivedEvent(
                CHAT_ID,
                "lionel.richie@island.com",
                MessageEvent.GROUP_MESSAGE,
                "uid-10",
                "I'm sending the second message",
                true,
                false,
                "Group Chat 1");
        mHandler.notifyUpdateChat(receivedEvent);

        ArgumentCaptor<InsightsEvent> captor = ArgumentCaptor.forClass(InsightsEvent.class);
        verify(mInsightService).logEvent(captor.capture());
        InsightsEvent capturedEvent = captor.getValue();
        assertEquals(capturedEvent.getEventType(), "IM - Receive message");
        assertEquals(capturedEvent.getProperties(), Map.of("Type", ImType.GROUP_CHAT.getValue$maxanalytics()));
    }

    @Test
    public void testNotifyMessageReceivedSmsEventTelemetry()
    {
        // A received SMS must report the SMS value; the number stub keeps the address unchanged.
        registerOSGIService();
        invokeHandleList();

        MockMessageReceivedEvent receivedEvent = new MockMessageReceivedEvent(
                "87654321",
                "lionel.richie@island.com",
                MessageEvent.SMS_MESSAGE,
                "uid-2",
                "Is it me you're looking for?",
                true);
        when(mPhoneNumberUtilsService.formatNumberToLocalOrE164("87654321"))
                .thenReturn("87654321");
        mHandler.notifyUpdateChat(receivedEvent);

        ArgumentCaptor<InsightsEvent> captor = ArgumentCaptor.forClass(InsightsEvent.class);
        verify(mInsightService).logEvent(captor.capture());
        InsightsEvent capturedEvent = captor.getValue();
        assertEquals(capturedEvent.getEventType(), "IM - Receive message");
        assertEquals(capturedEvent.getProperties(), Map.of("Type", ImType.SMS.getValue$maxanalytics()));
    }

    @Test
    public void testNotifyNewFileTransferRequest()
    {
        // findByID returns null, so this is a new record. The expected chat uses the request's
        // size of 1000, the event timestamp, TRANSFER_WAITING with SUCCESS delivery, and edited
        // false.
        registerOSGIService();
        invokeHandleList();

        Date expectedDate = new Date();
        FileRecord expectedFileRecord = new FileRecord(
                mContact,
                true,
                expectedDate,
                new File("abc"),
                FileHistoryTable.STATUS.WAITING,
                "fileID",
                true,
                0L,
                1000L);

        when(mFileTransferRequestEvent.getRequest()).thenReturn(mIncomingFileRequest);
        when(mFileTransferRequestEvent.getTimestamp()).thenReturn(expectedDate);
        // getID is read twice by the handler, as the count below checks: once for the lookup and
        // once more.
        when(mFileHistoryService.findByID("fileID")).thenReturn(null);
        when(mIncomingFileRequest.getID()).thenReturn("fileID");
        when(mIncomingFileRequest.getFileName()).thenReturn("abc");
        when(mIncomingFileRequest.getSender()).thenReturn(mContact);
        when(mIncomingFileRequest.getFileSize()).thenReturn(1000L);
        when(mContact.getAddress()).thenReturn("95873@hello.com");

        mHandler.notifyUpdateChat(mFileTransferRequestEvent);

        verify(mIncomingFileRequest, times(2)).getID();
        verify(mConnector).sendEvent(
                mHandler.getNamespace(),
                WISPAAction.DATA,
                getProtobufFileSingletonChat(
                        expectedFileRecord,
                        "95873@hello.com",
                        Messaging.TransferStatus.TRANSFER_WAITING,
                        Messaging.DeliveryStatus.SUCCESS,
                        false,
                        0,
                        1000));
    }

    @Test
    public void testNotifyUpdateFileTransferRequest()
    {
        // Here findByID returns a stored CANCELED record, so the expected chat takes its sizes (0
        // of 1), maps CANCELED to TRANSFER_CANCELLED with FAILED delivery, and marks the message
        // edited.
        registerOSGIService();
        invokeHandleList();

        FileRecord expectedFileRecord = new FileRecord(
                mContact,
                true,
                new Date(),
                new File("def"),
                FileHistoryTable.STATUS.CANCELED,
                "fileID",
                false,
                0L,
                1);

        when(mFileTransferRequestEvent.getRequest()).thenReturn(mIncomingFileRequest);
        when(mFileHistoryService.findByID("fileID")).thenReturn(expectedFileRecord);
        when(mIncomingFileRequest.getID()).thenReturn("fileID");
        when(mIncomingFileRequest.getFileName()).thenReturn("def");
        when(mContact.getAddress()).thenReturn("643543@hello.com");

        mHandler.notifyUpdateChat(mFileTransferRequestEvent);

        verify(mConnector).sendEvent(
                mHandler.getNamespace(),
                WISPAAction.DATA,
                getProtobufFileSingletonChat(
                        expectedFileRecord,
                        "643543@hello.com",
                        Messaging.TransferStatus.TRANSFER_CANCELLED,
                        Messaging.DeliveryStatus.FAILED,
                        true,
                        0,
                        1));
    }

    @Test
    public void testNotifyNewFileTransferCreated()
    {
        // An outgoing transfer created with direction OUT gives an outbound record: empty author,
        // the contact as recipient, the transfer's size of 10, and TRANSFER_WAITING.
        registerOSGIService();
        invokeHandleList();

        Date expectedDate = new Date();
        File expectedFile = new File("ghi");
        FileRecord expectedFileRecord = new FileRecord(
                mContact,
                false,
                expectedDate,
                expectedFile,
                FileHistoryTable.STATUS.WAITING,
                "fileID",
                false,
                0L,
                10L);

        when(mFileTransferCreatedEvent.getFileTransfer()).thenReturn(mOutgoingFileTransfer);
        when(mFileTransferCreatedEvent.getTimestamp()).thenReturn(expectedDate);
        when(mOutgoingFileTransfer.getDirection()).thenReturn(FileTransfer.OUT);
        when(mOutgoingFileTransfer.getID()).thenReturn("fileID");
        when(mOutgoingFileTransfer.getLocalFile()).thenReturn(expectedFile);
        when(mOutgoingFileTransfer.getContact()).thenReturn(mContact);
        when(mOutgoingFileTransfer.getFileSize()).thenReturn(10L);
        when(mContact.getAddress()).thenReturn("53345@hello.com");

        mHandler.notifyUpdateChat(mFileTransferCreatedEvent);

        verify(mConnector).sendEvent(
                mHandler.getNamespace(),
                WISPAAction.DATA,
                getProtobufFileSingletonChat(
                        expectedFileRecord,
                        "53345@hello.com",
                        Messaging.TransferStatus.TRANSFER_WAITING,
                        Messaging.DeliveryStatus.SUCCESS,
                        false,
                        0,
                        10));
    }

    @Test
    public void testNotifyUpdateFileTransferStatus()
    {
        // An IN_PROGRESS status on an incoming transfer must be reported as TRANSFER_ACTIVE with
        // 10 of 100 bytes taken from the transfer, and edited true because the record already
        // exists.
        registerOSGIService();
        invokeHandleList();

        Date expectedDate = new Date();
        FileRecord expectedFileRecord = new FileRecord(
                mContact,
                true,
                expectedDate,
                new File("jksdjkdsjk"),
                FileHistoryTable.STATUS.ACTIVE,
                "fileID",
                false,
                10,
                100);

        when(mFileTransferStatusChangeEvent.getFileTransfer()).thenReturn(mIncomingFileTransfer);
        when(mIncomingFileTransfer.getID()).thenReturn("fileID");
        when(mIncomingFileTransfer.getTransferedBytes()).thenReturn(10L);
        when(mIncomingFileTransfer.getFileSize()).thenReturn(100L);
        when(mFileTransferStatusChangeEvent.getNewStatus()).thenReturn(FileTransfer.IN_PROGRESS);
        when(mFileHistoryService.findByID("fileID")).thenReturn(expectedFileRecord);
        when(mContact.getAddress()).thenReturn("893893@hello.com");

        mHandler.notifyUpdateChat(mFileTransferStatusChangeEvent);

        verify(mConnector).sendEvent(
                mHandler.getNamespace(),
                WISPAAction.DATA,
                getProtobufFileSingletonChat(
                        expectedFileRecord,
                        "893893@hello.com",
                        Messaging.TransferStatus.TRANSFER_ACTIVE,
                        Messaging.DeliveryStatus.SUCCESS,
                        true,
                        10,
                        100));
    }

    @Test
    public void testFirstNotifyUpdateFileTransferProgress()
    {
        // A progress event with no earlier send for "fileID" must be sent, with 10 of 100 bytes
        // and edited false. getFileTransfer is read twice.
        registerOSGIService();
        invokeHandleList();

        Date expectedDate = new Date();
        FileRecord expectedFileRecord = new FileRecord(
                mContact,
                true,
                expectedDate,
                new File("jksdjkdsjk"),
                FileHistoryTable.STATUS.ACTIVE,
                "fileID",
                false,
                10,
                100);

        when(mFileTransferProgressEvent.getFileTransfer()).thenReturn(mIncomingFileTransfer);
        when(mIncomingFileTransfer.getID()).thenReturn("fileID");
        when(mFileTransferProgressEvent.getProgress()).thenReturn(10L);
        when(mIncomingFileTransfer.getFileSize()).thenReturn(100L);
        when(mFileHistoryService.findByID("fileID")).thenReturn(expectedFileRecord);
        when(mContact.getAddress()).thenReturn("893893@hello.com");

        // The map is static and shared across tests, so it is cleared here so that an entry left
        // by another test cannot throttle this update.
        MessagingNamespaceHandler.mProgressUpdateLastSendTime.clear();

        mHandler.notifyUpdateChat(mFileTransferProgressEvent);

        verify(mFileTransferProgressEvent, times(2)).getFileTransfer();
        verify(mConnector).sendEvent(
                mHandler.getNamespace(),
                WISPAAction.DATA,
                getProtobufFileSingletonChat(
                        expectedFileRecord,
                        "893893@hello.com",
                        Messaging.TransferStatus.TRANSFER_ACTIVE,
                        Messaging.DeliveryStatus.SUCCESS,
                        false,
                        10,
                        100));
    }

    @Test
    public void testNotifyUpdateFileTransferProgress()
    {
        // Same expectations as the first-progress test, but with an earlier send already recorded
        // for this transfer.
        registerOSGIService();
        invokeHandleList();

        Date expectedDate = new Date();
        FileRecord expectedFileRecord = new FileRecord(
                mContact,
                true,
                expectedDate,
                new File("jksdjkdsjk"),
                FileHistoryTable.STATUS.ACTIVE,
                "fileID",
                false,
                10,
                100);

        when(mFileTransferProgressEvent.getFileTransfer()).thenReturn(mIncomingFileTransfer);
        when(mIncomingFileTransfer.getID()).thenReturn("fileID");
        when(mFileTransferProgressEvent.getProgress()).thenReturn(10L);
        when(mIncomingFileTransfer.getFileSize()).thenReturn(100L);
        when(mFileHistoryService.findByID("fileID")).thenReturn(expectedFileRecord);
        when(mContact.getAddress()).thenReturn("893893@hello.com");

        // An entry one second old must not block the update. Compare
        // testDontNotifyUpdateFileTransferProgress, where an entry at the current time does block
        // it.
        MessagingNamespaceHandler.mProgressUpdateLastSendTime.put("fileID",
                System.currentTimeMillis() - 1000L);

        mHandler.notifyUpdateChat(mFileTransferProgressEvent);

        verify(mFileTransferProgressEvent, times(2)).getFileTransfer();
        verify(mConnector).sendEvent(
                mHandler.getNamespace(),
                WISPAAction.DATA,
                getProtobufFileSingletonChat(
                        expectedFileRecord,
                        "893893@hello.com",
                        Messaging.TransferStatus.TRANSFER_ACTIVE,
                        Messaging.DeliveryStatus.SUCCESS,
                        false,
                        10,
                        100));
    }

    @Test
    public void testDontNotifyUpdateFileTransferProgress()
    {
        // Only the transfer and its ID are stubbed, since a throttled update must return before
        // reading progress or history.
        registerOSGIService();
        invokeHandleList();

        when(mFileTransferProgressEvent.getFileTransfer()).thenReturn(mIncomingFileTransfer);
        when(mIncomingFileTransfer.getID()).thenReturn("fileID");

        // The last send is recorded as now, so an update arriving at once must send no DATA event.
        // With the one-second case above, this places the throttle window between 0 and 1000 ms.
        MessagingNamespaceHandler.mProgressUpdateLastSendTime.put("fileID",
                System.currentTimeMillis());

        mHandler.notifyUpdateChat(mFileTransferProgressEvent);

        verify(mConnector, never()).sendEvent(eq(mHandler.getNamespace()), eq(WISPAAction.DATA), (MessageLite) any());
    }

    @Test
    public void testNotifyGroupFailedMessage()
    {
        // A failed group message from the local user: the expected message carries FAILED
        // delivery, which getProtobufChat sets for ChatRoomMessageDeliveryFailedEvent.
        registerOSGIService();
        invokeHandleList();

        MockChatRoomMessageDeliveryFailedEvent newMessage = new MockChatRoomMessageDeliveryFailedEvent(
                CHAT_ID,
                "user@test.test",
                MessageEvent.GROUP_MESSAGE,
                "uid-14",
                "test failed message",
                1,
                "Failed message");
        Messaging.Chat outgoing = getProtobufChat(
                Collections.singletonList(newMessage),
                mUserAddress, true);
        when(mChatRoom.getSubject()).thenReturn("Group Chat 1");
        when(mChatRoom.isJoined()).thenReturn(true);
        when(mChatRoom.isMuted()).thenReturn(false);

        mHandler.notifyUpdateChat(newMessage);

        verify(mChatRoom, times(2)).getSubject();
        // Four joined checks here against three for a delivered group message; the failure path
        // reads the room once more.
        verify(mChatRoom, times(4)).isJoined();
        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, outgoing);
    }

    /**
     * A failed message that is not in the thread's history is sent failed, with no content.
     */
    @Test
    public void testNotifyFailedMessageNotInHistory()
    {
        registerOSGIService();
        // Only the message UID is stubbed and no handleList runs, so the history holds nothing for
        // "uid-15".
        when(mMessage.getMessageUID()).thenReturn("uid-15");

        mHandler.notifyUpdateChat(new MessageDeliveryFailedEvent(
                mMessage, "lionel.richie@island.com", mUserAddress, new Date(), MessageEvent.CHAT_MESSAGE));

        ArgumentCaptor<Messaging.Chat> chat = ArgumentCaptor.forClass(Messaging.Chat.class);
        verify(mConnector).sendEvent(eq(mHandler.getNamespace()), eq(WISPAAction.DATA),
                chat.capture());
        // The expected message has empty content and FAILED delivery, which the assertions below
        // check field by field rather than through a built chat.
        assertEquals("", chat.getValue().getMessage(0).getContent());
        assertEquals(Messaging.DeliveryStatus.FAILED,
                chat.getValue().getMessage(0).getDeliveryStatus());
    }

    @Test
    public void testCreateWISPAGroupChat_chatRoom_inactive() throws OperationFailedException, OperationNotSupportedException
    {
        // Room found but not joined: the expected chat has hasLeft true, and its participants come
        // from the message history's getRoomParticipants.
        registerOSGIService();

        Messaging.Chat expectedChat = getProtobufChat(
                mInactiveGroupChatWithNullRoom,
                "lionel.richie@island.com", false, true);

        when(mOpSetGroup.findRoom(CHAT_ID)).thenReturn(mChatRoom);
        when(mChatRoom.isJoined()).thenReturn(false);
        when(mChatRoom.getSubject()).thenReturn("Group Chat 1");
        when(mMessageHistoryService.getRoomParticipants(CHAT_ID)).thenReturn(Collections.singleton("lionel.richie@island.com"));

        Messaging.Chat result = mHandler.createWISPAGroupChat(mInactiveGroupChatWithNullRoom, false);

        assertEquals(expectedChat, result);

        // Two subject reads for building one group chat.
        verify(mChatRoom, times(2)).getSubject();
    }

    @Test
    public void testCreateWISPAGroupChat_chatRoom_active() throws OperationFailedException, OperationNotSupportedException
    {
        // Room joined: hasLeft is false even though the events come from the inactive list, and
        // the participants come from the room's members. For a found room, its joined state
        // decides hasLeft over the event flags.
        registerOSGIService();

        Messaging.Chat expectedChat = getProtobufChat(
                mInactiveGroupChatWithNullRoom,
                "lionel.richie@island.com", false, false);

        when(mOpSetGroup.findRoom(CHAT_ID)).thenReturn(mChatRoom);
        when(mChatRoom.isJoined()).thenReturn(true);
        when(mChatRoom.getSubject()).thenReturn("Group Chat 1");
        when(mChatRoom.getMembers()).thenReturn(Collections.singletonList(mChatRoomMember));
        when(mChatRoomMember.getContactAddressAsString()).thenReturn("lionel.richie@island.com");

        Messaging.Chat result = mHandler.createWISPAGroupChat(mInactiveGroupChatWithNullRoom, false);

        assertEquals(expectedChat, result);

        verify(mChatRoom, times(2)).getSubject();
    }

    @Test
    public void testCreateWISPAGroupChat_nullChatRoom_inactive() throws OperationFailedException, OperationNotSupportedException
    {
        // No room: hasLeft true has to come from the events. In the inactive list, the leave
        // status is built with its isClosed argument true.
        registerOSGIService();

        Messaging.Chat expectedChat = getProtobufChat(
                mInactiveGroupChatWithNullRoom,
                "lionel.richie@island.com", false, true);

        when(mOpSetGroup.findRoom(CHAT_ID)).thenReturn(null);
        when(mMessageHistoryService.getRoomParticipants(CHAT_ID)).thenReturn(Collections.singleton("lionel.richie@island.com"));

        Messaging.Chat result = mHandler.createWISPAGroupChat(mInactiveGroupChatWithNullRoom, false);

        assertEquals(expectedChat, result);
    }

    @Test
    public void testCreateWISPAGroupChat_nullChatRoom_active() throws OperationFailedException, OperationNotSupportedException
    {
        // No room, with the active list: the only difference from the inactive list is the
        // isClosed false flag, and the expected hasLeft follows it.
        registerOSGIService();

        Messaging.Chat expectedChat = getProtobufChat(
                mActiveGroupChatWithNullRoom,
                "lionel.richie@island.com", false, false);

        when(mOpSetGroup.findRoom(CHAT_ID)).thenReturn(null);
        when(mMessageHistoryService.getRoomParticipants(CHAT_ID)).thenReturn(Collections.singleton("lionel.richie@island.com"));

        Messaging.Chat result = mHandler.createWISPAGroupChat(mActiveGroupChatWithNullRoom, false);

        assertEquals(expectedChat, result);
    }

    @Test
    public void testMarkChatReadAction()
    {
        // An "im-" prefixed uid must mark every unread message in the thread as read and resend
        // the thread from findLastForThread with limit 25. The expected chat is built from the
        // second chat, whose peer supplies the participant.
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setMarkChatRead("im-defaultIMAddress")
                .build();

        Messaging.Chat chatReply = getProtobufChat(mSecondChat, "vader@deathstar.net", false);

        when(mMessageHistoryService.findLastForThread(anyString(), eq(25)))
                .thenReturn(mSecondChat);

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mMessageHistoryService).updateReadStatusToReadForAllUnread(anyString());
        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, chatReply);
    }

    @Test
    public void testMarkFileChatReadAction()
    {
        // A "file-" prefix routes to file history: the attention flag is cleared for
        // "defaultIMAddress", the last 25 file records for that address are reloaded, and the full
        // file chat, not a delta, is sent.
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setMarkChatRead("file-defaultIMAddress")
                .build();

        Messaging.Chat chatReply = getProtobufFileChat("defaultIMAddress");

        when(mFileHistoryService.findLastForJid("defaultIMAddress", 25))
                .thenReturn(mFileChat);
        // The contact address must equal the stripped uid, so the expected chat's uid and
        // participant match what the handler builds from mContact.
        when(mContact.getAddress()).thenReturn("defaultIMAddress");

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mFileHistoryService).updateAttentionState("defaultIMAddress", false);
        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, chatReply);
    }

    @Test
    public void testShowChatHistoryAction()
    {
        // History lookup order as these tests fix it: a meta contact by address, then a meta
        // contact for an SMS number, then a group room, and finally the raw string. Here the first
        // lookup succeeds.
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowChatHistory("defaultIMAddress")
                .build();

        when(mContactListService.findMetaContactByContact("defaultIMAddress", mAccountID.getAccountUniqueID()))
                .thenReturn(mMetaContact);

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mUIService).showChatHistory(mMetaContact);
    }

    @Test
    public void testShowSMSChatHistoryAction()
    {
        // The address lookup misses and the SMS-number lookup finds the contact.
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowChatHistory("12345678")
                .build();

        when(mContactListService.findMetaContactByContact("12345678", mAccountID.getAccountUniqueID()))
                .thenReturn(null);
        when(mContactListService.findMetaContactForSmsNumber("12345678")).thenReturn(mMetaContact);

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mUIService).showChatHistory(mMetaContact);
    }

    @Test
    public void testShowSMSNonContactChatHistoryAction() throws OperationFailedException, OperationNotSupportedException
    {
        // Every lookup misses, so the handler must fall back to showing history for the raw
        // number.
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowChatHistory("12345678")
                .build();

        when(mContactListService.findMetaContactByContact("12345678", mAccountID.getAccountUniqueID()))
                .thenReturn(null);
        when(mContactListService.findMetaContactForSmsNumber("12345678")).thenReturn(null);
        when(mOpSetGroup.findRoom("12345678")).thenReturn(null);

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mUIService).showChatHistory("12345678");
    }

    @Test
    public void testShowGroupChatHistoryAction() throws OperationFailedException, OperationNotSupportedException
    {
        // Both contact lookups miss and findRoom returns a room, so group history must be shown.
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowChatHistory("defaultIMAddress")
                .build();

        when(mContactListService.findMetaContactByContact("defaultIMAddress", mAccountID.getAccountUniqueID()))
                .thenReturn(null);
        when(mContactListService.findMetaContactForSmsNumber("defaultIMAddress")).thenReturn(null);
        when(mOpSetGroup.findRoom("defaultIMAddress")).thenReturn(mChatRoom);

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mUIService).showGroupChatHistory(mChatRoom);
    }

    @Test
    public void testNotShowChatHistoryAction()
    {
        // An empty address must skip the contact lookup entirely and show no history, though the
        // request is still acknowledged.
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowChatHistory("")
                .build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mContactListService, never()).findMetaContactByContact(anyString(), anyString());
        verify(mUIService, never()).showChatHistory(mMetaContact);
    }

    @Test
    public void testShowCreateGroupChatAction()
    {
        // A true flag must open the new group chat window.
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowCreateGroupChat(true)
                .build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mUIService).showNewGroupChatWindow();
    }

    @Test
    public void testNotShowCreateGroupChatAction()
    {
        // A false flag must leave the window closed.
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowCreateGroupChat(false)
                .build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mUIService, never()).showNewGroupChatWindow();
    }

    @Test
    public void testShowAddParticipantsAction() throws OperationFailedException, OperationNotSupportedException
    {
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowAddParticipants(CHAT_ID)
                .build();

        // A real MockChatRoom is used so the dialog call can be matched against that exact
        // instance.
        MockChatRoom chatRoom = new MockChatRoom(mockProvider, mockMultiUserChat, CHAT_ID);

        when(mOpSetGroup.findRoom(CHAT_ID)).thenReturn(chatRoom);

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mUIService).showAddChatParticipantsDialog(chatRoom);
    }

    @Test
    public void testNotShowAddParticipantsAction()
    {
        // An empty room ID must open no dialog for any room.
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowAddParticipants("")
                .build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mUIService, never()).showAddChatParticipantsDialog((ChatRoom) any());
    }

    @Test
    public void testOpenFile()
    {
        // A completed record found by transfer uid must be opened through FileUtils with the
        // record's file.
        registerOSGIService();

        String openFileUid = "openFileID";
        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setOpenFileFromTransferUid(openFileUid)
                .build();
        File storedFile = new File("openme");
        FileRecord storedFileRecord = new FileRecord(
                mContact,
                true,
                new Date(),
                storedFile,
                FileHistoryTable.STATUS.COMPLETED,
                openFileUid,
                false,
                100,
                100);

        when(mFileHistoryService.findByID(openFileUid)).thenReturn(storedFileRecord);

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        // The static mock checks the call itself; the real file is never opened.
        fileUtilsMockedStatic.verify(() -> FileUtils.openFileOrFolder(storedFile));
    }

    @Test
    public void testOpenFileFail()
    {
        // When opening throws IOException, the handler must still acknowledge and send a MOTION
        // event with the file's absolute path and the NO_APPLICATION_SET_TO_OPEN_FILE reason.
        registerOSGIService();

        String deletedFileUid = "deleted-file-uid";
        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setOpenFileFromTransferUid(deletedFileUid)
                .build();
        File storedFile = new File("deleted-file/path");
        FileRecord storedFileRecord = new FileRecord(
                mContact,
                false,
                new Date(),
                storedFile,
                FileHistoryTable.STATUS.COMPLETED,
                deletedFileUid,
                false,
                100,
                100);
        Messaging.MessagingMotion messagingMotion = Messaging.MessagingMotion.newBuilder()
                .setDisplayUnableToOpenFile(
                        Messaging.DisplayUnableToOpenFilePopup.newBuilder()
                                .setFilePath(storedFile.getAbsolutePath())
                                .setReason(Messaging.OpenFileFailedReason.NO_APPLICATION_SET_TO_OPEN_FILE))
                .build();

        when(mFileHistoryService.findByID(deletedFileUid)).thenReturn(storedFileRecord);
        // Only this file makes openFileOrFolder throw; other arguments keep the static mock's
        // default.
        fileUtilsMockedStatic.when(() -> FileUtils.openFileOrFolder(storedFile)).thenThrow(new IOException());

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mConnector).sendEvent(
                WISPANamespace.MESSAGING,
                WISPAAction.MOTION,
                messagingMotion);
    }

    @Test
    public void testShowUpdateGroupChatSubjectAction() throws OperationFailedException, OperationNotSupportedException
    {
        // A room ID found through findRoom must open the subject update window for that room.
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowUpdateSubject(CHAT_ID)
                .build();

        MockChatRoom chatRoom = new MockChatRoom(mockProvider, mockMultiUserChat, CHAT_ID);

        when(mOpSetGroup.findRoom(CHAT_ID)).thenReturn(chatRoom);

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mUIService).showUpdateGroupChatSubjectWindow(chatRoom);
    }

    @Test
    public void testNotShowUpdateGroupChatSubjectAction()
    {
        // An empty room ID must open no subject window for any room.
        registerOSGIService();

        Messaging.MessagingAction messagingAction = Messaging.MessagingAction.newBuilder()
                .setShowUpdateSubject("")
                .build();

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(messagingAction.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        mHandler.handleAction(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mUIService, never()).showUpdateGroupChatSubjectWindow((ChatRoom) any());
    }

    @Test
    public void testNotifyDisplayGroupChat()
    {
        // Displaying a group chat sends a MOTION event whose uid is the room identifier converted
        // to a string.
        registerOSGIService();

        MockChatRoom chatRoom = new MockChatRoom(mockProvider, mockMultiUserChat, CHAT_ID);

        mHandler.notifyDisplayGroupChat(chatRoom);

        Messaging.MessagingMotion messagingMotion = Messaging.MessagingMotion.newBuilder()
                .setDisplayGroupChat(Messaging.DisplayGroupChat.newBuilder()
                        .setUid(chatRoom.getIdentifier().toString()))
                .build();

        verify(mConnector).sendEvent(WISPANamespace.MESSAGING, WISPAAction.MOTION, messagingMotion);
    }

    @Test
    public void testNotifyNewMessageBeforeListIsNotQueued()
    {
        // With no prior handleList, a delivered message is still sent at once. The later
        // handleList sends its DATA_LIST but must not send the message again, as the second
        // single-call check shows.
        registerOSGIService();

        Messaging.Chat outgoing = getProtobufChat(
                Collections.singletonList(sampleMessage),
                "lionel.richie@island.com", true);
        mHandler.notifyUpdateChat(sampleMessage);
        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, outgoing);

        invokeHandleList();

        verify(mConnector).sendEvent(eq(mHandler.getNamespace()), eq(WISPAAction.DATA_LIST), (MessageLite) any());
        verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, outgoing);
    }

    @Test
    public void testNotifyNewMessageIsProcessedWithoutQueuing()
    {
        // After a list request, a notification is sent without delay, and the in-order check
        // requires the DATA_LIST to come before the DATA event.
        registerOSGIService();
        invokeHandleList();

        Messaging.Chat outgoing = getProtobufChat(
                Collections.singletonList(sampleMessage),
                "lionel.richie@island.com", true);
        mHandler.notifyUpdateChat(sampleMessage);

        InOrder inOrder = inOrder(mConnector);

        inOrder.verify(mConnector).sendEvent(eq(mHandler.getNamespace()), eq(WISPAAction.DATA_LIST), (MessageLite) any());
        inOrder.verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, outgoing);
    }

    @Test
    public void testQueueConcurrencyWhenNotifyingNewMessageWithMessageInQueue()
            throws InterruptedException
    {
        // One message is notified first; then 100 tasks on 10 threads mix list requests and
        // notifications. Indices 0, 5, …, 95 give 20 list calls and the other 80 notify, so 20
        // DATA_LIST events and 80 + 1 = 81 DATA events are expected.
        registerOSGIService();

        Messaging.Chat outgoing = getProtobufChat(
                Collections.singletonList(sampleMessage),
                "lionel.richie@island.com", true);
        mHandler.notifyUpdateChat(sampleMessage);

        int numberOfThreads = 100;
        int ratio = 5;

        ExecutorService service = Executors.newFixedThreadPool(10);

        CountDownLatch latch = new CountDownLatch(numberOfThreads);

        for(int i = 0; i < numberOfThreads; i++)
        {
            int finalI = i;
            service.execute(() -> {
                if(finalI % ratio == 0)
                {
                    invokeHandleList();
                }
                else
                {
                    mHandler.notifyUpdateChat(sampleMessage);
                }
                // Counted down on every path so that await returns only after all 100 tasks have
                // finished.
                latch.countDown();
            });
        }

        // Waits for the tasks before verifying; shutdown then lets the pool's threads exit.
        latch.await();
        service.shutdown();

        verify(mConnector, times(numberOfThreads / ratio)).sendEvent(
                eq(WISPANamespace.MESSAGING),
                eq(WISPAAction.DATA_LIST),
                (MessageLite) any());
        // + 1 for the message notified before the threads started
        verify(mConnector, times(numberOfThreads - numberOfThreads / ratio + 1)).sendEvent(
                mHandler.getNamespace(),
                WISPAAction.DATA,
                outgoing);
    }

    @Test
    public void testQueueConcurrencyWhenNotifyingNewMessageWithQueriedChatHistory()
            throws InterruptedException
    {
        // Same mix as the previous test, but handleList runs first instead of a notification: 20 +
        // 1 = 21 DATA_LIST events and exactly 80 DATA events.
        registerOSGIService();

        Messaging.Chat outgoing = getProtobufChat(
                Collections.singletonList(sampleMessage),
                "lionel.richie@island.com", true);

        invokeHandleList();

        int numberOfThreads = 100;
        int ratio = 5;

        ExecutorService service = Executors.newFixedThreadPool(10);

        CountDownLatch latch = new CountDownLatch(numberOfThreads);

        for(int i = 0; i < numberOfThreads; i++)
        {
            int finalI = i;
            service.execute(() -> {
                if(finalI % ratio == 0)
                {
                    invokeHandleList();
                }
                else
                {
                    mHandler.notifyUpdateChat(sampleMessage);
                }
                latch.countDown();
            });
        }

        latch.await();
        service.shutdown();

        // + 1 for initial handleList
        verify(mConnector, times(numberOfThreads / ratio + 1)).sendEvent(
                eq(WISPANamespace.MESSAGING),
                eq(WISPAAction.DATA_LIST),
                (MessageLite) any());
        verify(mConnector, times(numberOfThreads - numberOfThreads / ratio)).sendEvent(
                WISPANamespace.MESSAGING,
                WISPAAction.DATA,
                outgoing);
    }

    @Test
    public void testCorrectProcessingOrderOfQueuedChatUpdates()
    {
        // Two notifications before any list request, then handleList. Exactly two DATA events must
        // result, in the order of notification, which the captured contents confirm.
        registerOSGIService();
        MockMessageDeliveredEvent newMessage2 = new MockMessageDeliveredEvent(
                "lionel.richie@island.com",
                mUserAddress,
                MessageEvent.CHAT_MESSAGE,
                "uid-101",
                "It's you I'm looking for 2");
        mHandler.notifyUpdateChat(sampleMessage);
        mHandler.notifyUpdateChat(newMessage2);
        invokeHandleList();

        ArgumentCaptor<Messaging.Chat> argumentCaptor = ArgumentCaptor.forClass(Messaging.Chat.class);

        verify(mConnector, times(2)).sendEvent(
                eq(WISPANamespace.MESSAGING),
                eq(WISPAAction.DATA),
                argumentCaptor.capture());

        // The captor holds every matching argument in call order, so index 0 must be the first
        // notified message.
        List<Messaging.Chat> chats = argumentCaptor.getAllValues();

        assertEquals(sampleMessage.getContent(), chats.get(0).getMessage(0).getContent());
        assertEquals(newMessage2.getContent(), chats.get(1).getMessage(0).getContent());
    }

    /**
     * Builds the fixed histories. The event types, authors and read flags chosen here decide the
     * expected protobufs; for example, mSecondChat has exactly one unread incoming message.
     */
    private void createMockChats()
    {
        // Every event in this thread has the same peer, so getProtobufChat gives the chat one
        // participant and the uid "im-" plus that peer.
        mFirstChat = Arrays.asList(
                // Outgoing
                new MockMessageDeliveredEvent(
                        "lionel.richie@island.com",
                        mUserAddress,
                        MessageEvent.CHAT_MESSAGE,
                        "uid-1",
                        "No"),
                // Incoming
                new MockMessageReceivedEvent(
                        "lionel.richie@island.com",
                        "lionel.richie@island.com",
                        MessageEvent.CHAT_MESSAGE,
                        "uid-2",
                        "Is it me you're looking for?",
                        true),
                // Incoming
                new MockMessageReceivedEvent(
                        "lionel.richie@island.com",
                        "lionel.richie@island.com",
                        MessageEvent.CHAT_MESSAGE,
                        "uid-3",
                        "Hello",
                        true)
        );
        // Three outgoing and two incoming events; only the incoming event with uid-5 is built
        // unread.
        mSecondChat = Arrays.asList(
                // Outgoing
                new MockMessageDeliveredEvent(
                        "vader@deathstar.net",
                        mUserAddress,
                        MessageEvent.CHAT_MESSAGE,
                        "uid-4",
                        "NOOOOOOOOOOOOOOOOOOO!"),
                // Incoming
                new MockMessageReceivedEvent(
                        "vader@deathstar.net",
                        "vader@deathstar.net",
                        MessageEvent.CHAT_MESSAGE,
                        "uid-5",
                        "Search your feelings. You know it to be true.",
                        false),
                // Outgoing
                new MockMessageDeliveredEvent(
                        "vader@deathstar.net",
                        mUserAddress,
                        MessageEvent.CHAT_MESSAGE,
                        "uid-6",
                        "That's *impossible!*"),
                // Outgoing
                new MockMessageDeliveredEvent(
                        "vader@deathstar.net",
                        mUserAddress,
                        MessageEvent.CHAT_MESSAGE,
                        "uid-7",
                        "No...no. That's not true!"),
                // Incoming
                new MockMessageReceivedEvent(
                        "vader@deathstar.net",
                        "vader@deathstar.net",
                        MessageEvent.CHAT_MESSAGE,
                        "uid-8",
                        "No. *I* am your father.",
                        true)
        );
        // Events use the shared room mock through the eight-argument constructor; the
        // subject-change status expects "Group Chat 2" as its content.
        mGroupChat = Arrays.asList(
                // Outgoing
                new MockChatRoomMessageDeliveredEvent(
                        CHAT_ID,
                        mUserAddress,
                        MessageEvent.GROUP_MESSAGE,
                        "uid-9",
                        "I'm sending the first message",
                        false,
                        "Group Chat 1"),
                // Incoming
                new MockChatRoomMessageReceivedEvent(
                        CHAT_ID,
                        "lionel.richie@island.com",
                        MessageEvent.GROUP_MESSAGE,
                        "uid-10",
                        "I'm sending the second message",
                        true,
                        false,
                        "Group Chat 1"),
                // Status
                new MockChatRoomMessageReceivedEvent(
                        CHAT_ID,
                        "lionel.richie@island.com",
                        MessageEvent.STATUS_MESSAGE,
                        "uid-11",
                        "subject,lionel.richie@island.com,Group Chat 2",
                        true,
                        false,
                        "Group Chat 2"),
                // Failed message
                new MockChatRoomMessageDeliveryFailedEvent(
                        CHAT_ID,
                        "lionel.richie@island.com",
                        MessageEvent.GROUP_MESSAGE,
                        "uid-14",
                        "test failed message",
                        1,
                        "Failed message"),
                // Status
                new MockChatRoomMessageReceivedEvent(
                        CHAT_ID,
                        "lionel.richie@island.com",
                        MessageEvent.STATUS_MESSAGE,
                        "uid-12",
                        "joined,lionel.richie@island.com",
                        true,
                        false,
                        "Group Chat 2"),
                // Status
                new MockChatRoomMessageReceivedEvent(CHAT_ID,
                        "lionel.richie@island.com",
                        MessageEvent.STATUS_MESSAGE,
                        "uid-13",
                        "left,lionel.richie@island.com",
                        true,
                        false,
                        "Group Chat 2")
        );
        // These two lists pass a null chat room and differ only in the leave event's isClosed
        // argument, which the null-room createWISPAGroupChat tests rely on.
        mInactiveGroupChatWithNullRoom = Arrays.asList(
                // Incoming
                new MockChatRoomMessageReceivedEvent(
                        CHAT_ID,
                        "lionel.richie@island.com",
                        MessageEvent.GROUP_MESSAGE,
                        "uid-10",
                        "Normal message",
                        true,
                        false,
                        "Group Chat 1",
                        null),
                // Status - the user has left the group chat
                new MockChatRoomMessageReceivedEvent(
                        CHAT_ID,
                        "lionel.richie@island.com",
                        MessageEvent.STATUS_MESSAGE,
                        "uid-13",
                        "left,lionel.richie@island.com",
                        true,
                        true,
                        "Group Chat 1",
                        null)
        );
        mActiveGroupChatWithNullRoom = Arrays.asList(
                // Incoming
                new MockChatRoomMessageReceivedEvent(
                        CHAT_ID,
                        "lionel.richie@island.com",
                        MessageEvent.GROUP_MESSAGE,
                        "uid-10",
                        "Normal message",
                        true,
                        false,
                        "Group Chat 1",
                        null),
                // Status - the user has left the group chat
                new MockChatRoomMessageReceivedEvent(CHAT_ID,
                        "lionel.richie@island.com",
                        MessageEvent.STATUS_MESSAGE,
                        "uid-13",
                        "left,lionel.richie@island.com",
                        true,
                        false,
                        "Group Chat 1",
                        null)
        );
        // The first two records are incoming and the last two outgoing; getProtobufFileChat
        // expects them in this order with WAITING, COMPLETE, FAILED and ACTIVE statuses.
        mFileChat = Arrays.asList(
                // Incoming (unread)
                new FileRecord(
                        mContact,
                        true,
                        new Date(),
                        new File("newincoming"),
                        FileHistoryTable.STATUS.WAITING,
                        "newincoming",
                        true,
                        0,
                        100),
                // Incoming (read)
                new FileRecord(
                        mContact,
                        true,
                        new Date(),
                        new File("oldincoming"),
                        FileHistoryTable.STATUS.COMPLETED,
                        "oldincoming",
                        false,
                        100,
                        100),
                // Outgoing (failed)
                new FileRecord(
                        mContact,
                        false,
                        new Date(),
                        new File("failedoutgoing"),
                        FileHistoryTable.STATUS.FAILED,
                        "failedoutgoing",
                        false,
                        0,
                        100),
                // Outgoing (active)
                new FileRecord(
                        mContact,
                        false,
                        new Date(),
                        new File("activeoutgoing"),
                        FileHistoryTable.STATUS.ACTIVE,
                        "activeoutgoing",
                        false,
                        50,
                        100));
    }

    private Messaging.ChatList getProtobufChatList()
    {
        Messaging.ChatList.Builder listBuilder = Messaging.ChatList.newBuilder();

        listBuilder.addChat(getProtobufChat(mFirstChat, mFirstChat.get(0).getPeerIdentifier(), false));
        listBuilder.addChat(getProtobufChat(mSecondChat, mSecondChat.get(0).getPeerIdentifier(), false));
        listBuilder.addChat(getProtobufFileChat("01234@abc.com"));

        return listBuilder.build();
    }

    /**
     * Builds the chat the handler is expected to send for a list of events. The address is used as
     * the participant, the author of remote messages, and the recipient of local ones; isDelta and
     * hasLeft are copied into the result.
     */
    private Messaging.Chat getProtobufChat(
            List<MessageEvent> messages,
            String address,
            boolean isDelta,
            boolean hasLeft)
    {
        // Whether the chat is a group or SMS chat is judged from the first message alone, so a
        // list is classified by its first element; an empty list would throw here.
        Boolean isGroupChat = (messages.get(0).getEventType() == MessageEvent.GROUP_MESSAGE ||
                messages.get(0).getEventType() == MessageEvent.STATUS_MESSAGE);
        boolean isSMSChat = messages.get(0).getEventType() == MessageEvent.SMS_MESSAGE;
        String uid;

        if (!isGroupChat)
        {
            // For example, an SMS thread with address "87654321" gets the uid "sms-87654321", and
            // an IM thread gets "im-" plus the peer.
            uid = isSMSChat ? "sms-" : "im-";
            uid += address;
        }
        else
        {
            uid = CHAT_ID;
        }

        Messaging.Chat.Builder chatBuilder = Messaging.Chat.newBuilder().setUid(uid);

        Messaging.Participants.Builder participants = Messaging.Participants.newBuilder();
        // The local user never appears among the other participants, so a chat addressed to
        // mUserAddress has an empty participant list.
        if(!address.equals(mUserAddress))
        {
            participants.addParticipant(Messaging.ChatAddress.newBuilder().setValue(address).build());
        }
        chatBuilder.setOtherParticipants(participants);

        // isDelta is set only when true; full chats leave the field untouched.
        if (isDelta)
        {
            chatBuilder.setIsDelta(true);
        }

        for (MessageEvent message : messages)
        {
            // Event types: 1 = IM, 3 = SMS, 5 = group chat, 6 = group status
            Messaging.ChatMessage.Builder messageBuilder = Messaging.ChatMessage.newBuilder()
                    .setContent(message.getContent())
                    .setTimestamp(DateConverter.convertToISO(message.getTimestamp()))
                    .setUid(message.getUID())
                    .setRead(message.isMessageRead())
                    .setType(
                            message.getEventType() == MessageEvent.CHAT_MESSAGE ?
                                    Messaging.MessageType.IM :
                                    message.getEventType() == MessageEvent.SMS_MESSAGE ?
                                            Messaging.MessageType.SMS :
                                            message.getEventType() == MessageEvent.GROUP_MESSAGE ?
                                                    Messaging.MessageType.GROUP :
                                                    Messaging.MessageType.STATUS);

            // Only ChatRoomMessageDeliveryFailedEvent instances get FAILED here; other events
            // leave the delivery status unset.
            if (message instanceof ChatRoomMessageDeliveryFailedEvent)
            {
                messageBuilder.setDeliveryStatus(Messaging.DeliveryStatus.FAILED);
            }

            // Remote messages take the chat's address as author, not the event's own author; local
            // messages get an empty ChatAddress.
            if (!message.getContactAddress().equals(mUserAddress))
            {
                messageBuilder.setAuthor(Messaging.ChatAddress.newBuilder().setValue(address).build());
            }
            else
            {
                messageBuilder.setAuthor(Messaging.ChatAddress.newBuilder().build());
            }

            // Local messages, and any group or status message, get a recipient: CHAT_ID for
            // groups, otherwise the address. Remote one-to-one messages get an empty recipient.
            if (message.getContactAddress().equals(mUserAddress) || !
                    (message.getEventType() == MessageEvent.CHAT_MESSAGE ||
                            message.getEventType() == MessageEvent.SMS_MESSAGE)
            )
            {
                messageBuilder.setRecipient(Messaging.ChatAddress.newBuilder().setValue(
                        isGroupChat ? CHAT_ID : address).build());
            }
            else
            {
                messageBuilder.setRecipient(Messaging.ChatAddress.newBuilder().build());
            }

            // Status content is rewritten: a subject change keeps the third comma field and any
            // other status clears the content.
            if (message.getEventType() == MessageEvent.STATUS_MESSAGE)
            {
                Messaging.StatusType type = null;
                if(message.getContent().contains("subject"))
                {
                    // For example, "subject,<address>,Group Chat 2" splits into three parts, and
                    // index 2 gives "Group Chat 2".
                    messageBuilder.setContent(message.getContent().split(",")[2]);
                    type = Messaging.StatusType.CHANGE_SUBJECT;
                }
                else
                {
                    messageBuilder.setContent("");
                    // Any status without "joined" in its content is treated as LEAVE.
                    type = message.getContent().contains("joined") ?
                            Messaging.StatusType.JOIN :
                            Messaging.StatusType.LEAVE;
                }

                // The triggerer is empty when the chat address is the local user; otherwise it is
                // that address.
                Messaging.StatusInfo statusInfo = Messaging.StatusInfo.newBuilder()
                        .setType(type)
                        .setTriggerer(Messaging.ChatAddress.newBuilder()
                                .setValue(address.equals(mUserAddress) ? "" : address))
                        .build();

                messageBuilder.setStatusInfo(statusInfo);
            }

            chatBuilder.addMessage(messageBuilder.build());
        }

        // Group info always uses muted false and the subject "Group Chat 1", so tests that use it
        // must make the handler report that subject.
        if (isGroupChat)
        {
            Messaging.GroupChatInfo groupChatInfo = Messaging.GroupChatInfo.newBuilder()
                    .setHasLeft(hasLeft)
                    .setIsMuted(false)
                    .setSubject("Group Chat 1")
                    .build();
            chatBuilder.setGroupChatInfo(groupChatInfo);
        }

        return chatBuilder.build();
    }

    /**
     * Shortcut for the many chats that have not been left.
     */
    private Messaging.Chat getProtobufChat(List<MessageEvent> messages, String address, boolean isDelta)
    {
        return getProtobufChat(messages, address, isDelta, false);
    }

    /**
     * Builds a delta file chat with one message for a single record, uid "file-" plus the contact
     * address, and that contact as the only participant.
     */
    private Messaging.Chat getProtobufFileSingletonChat(
            FileRecord fileRecord,
            String contactAddress,
            Messaging.TransferStatus status,
            Messaging.DeliveryStatus delivery,
            boolean isEdited,
            int progress,
            int fileSize)
    {
        Messaging.ChatAddress contactChatAddress = Messaging.ChatAddress.newBuilder().setValue(contactAddress).build();
        Messaging.ChatAddress emptyChatAddress = Messaging.ChatAddress.newBuilder().setValue("").build();
        Messaging.Participants participants = Messaging.Participants.newBuilder()
                .addParticipant(contactChatAddress).build();

        // Inbound records are authored by the contact and addressed to nobody; outbound records
        // are the reverse.
        Messaging.ChatMessage message = getProtobufFileMessage(
                fileRecord,
                status,
                fileRecord.isInbound() ? contactChatAddress : emptyChatAddress,
                fileRecord.isInbound() ? emptyChatAddress : contactChatAddress,
                delivery,
                isEdited,
                progress,
                fileSize);

        return Messaging.Chat.newBuilder()
                .setUid("file-" + contactAddress)
                .setOtherParticipants(participants)
                .setIsDelta(true)
                .addMessage(message)
                .build();
    }

    // Utility method to generate a protobuf file Chat object from the mFileChat list
    private Messaging.Chat getProtobufFileChat(String contactAddress)
    {
        // Expected full file chat, isDelta false, made from the four records in mFileChat. Each
        // message is marked edited, with the status, delivery and progress values fixed here.
        Messaging.ChatAddress contactChatAddress = Messaging.ChatAddress.newBuilder().setValue(contactAddress).build();
        Messaging.ChatAddress emptyChatAddress = Messaging.ChatAddress.newBuilder().setValue("").build();
        Messaging.Participants participants = Messaging.Participants.newBuilder()
                .addParticipant(contactChatAddress).build();

        // Incoming and waiting: 0 of 100 bytes with SUCCESS delivery.
        Messaging.ChatMessage newIncomingMessage = getProtobufFileMessage(
                mFileChat.get(0),
                Messaging.TransferStatus.TRANSFER_WAITING,
                contactChatAddress,
                emptyChatAddress,
                Messaging.DeliveryStatus.SUCCESS,
                true,
                0,
                100);
        Messaging.ChatMessage oldIncomingMessage = getProtobufFileMessage(
                mFileChat.get(1),
                Messaging.TransferStatus.TRANSFER_COMPLETE,
                contactChatAddress,
                emptyChatAddress,
                Messaging.DeliveryStatus.SUCCESS,
                true,
                100,
                100);
        // Outgoing and failed: the only one of the four with FAILED delivery.
        Messaging.ChatMessage failedOutgoingMessage = getProtobufFileMessage(
                mFileChat.get(2),
                Messaging.TransferStatus.TRANSFER_FAILED,
                emptyChatAddress,
                contactChatAddress,
                Messaging.DeliveryStatus.FAILED,
                true,
                0,
                100);
        // Outgoing and active: 50 of 100 bytes transferred.
        Messaging.ChatMessage activeOutgoingMessage = getProtobufFileMessage(
                mFileChat.get(3),
                Messaging.TransferStatus.TRANSFER_ACTIVE,
                emptyChatAddress,
                contactChatAddress,
                Messaging.DeliveryStatus.SUCCESS,
                true,
                50,
                100);

        return Messaging.Chat.newBuilder()
                .setUid("file-" + contactAddress)
                .setOtherParticipants(participants)
                .setIsDelta(false)
                .addMessage(newIncomingMessage)
                .addMessage(oldIncomingMessage)
                .addMessage(failedOutgoingMessage)
                .addMessage(activeOutgoingMessage)
                .build();
    }

    /**
     * Expected file message: the uid is the record's ID, the content is the file name, the path is
     * the file's absolute path, and read is the inverse of the record's attention flag.
     */
    private Messaging.ChatMessage getProtobufFileMessage(
            FileRecord fileRecord,
            Messaging.TransferStatus status,
            Messaging.ChatAddress author,
            Messaging.ChatAddress recipient,
            Messaging.DeliveryStatus delivery,
            boolean isEdited,
            int progress,
            int fileSize)
    {
        Messaging.FileTransferInfo transferInfo = Messaging.FileTransferInfo.newBuilder()
                .setTransferStatus(status)
                .setFilePath(fileRecord.getFile().getAbsolutePath())
                .setTransferredSize(progress)
                .setSize(fileSize)
                .build();

        // A record with attention set yields read false, as with the incoming waiting record in
        // mFileChat.
        return Messaging.ChatMessage.newBuilder()
                .setUid(fileRecord.getID())
                .setContent(fileRecord.getFile().getName())
                .setTimestamp(DateConverter.convertToISO(fileRecord.getTimestamp()))
                .setAuthor(author)
                .setRecipient(recipient)
                .setEdited(isEdited)
                .setRead(!fileRecord.getAttention())
                .setType(Messaging.MessageType.FILE_TRANSFER)
                .setFileTransferInfo(transferInfo)
                .setDeliveryStatus(delivery)
                .build();
    }

    /**
     * Received-message event whose getters return the values given to its constructor, so the
     * handler and the expected-chat helper both see the same fields. As an inner class it can pass
     * the test's shared mocks to the base constructor.
     */
    private class MockMessageReceivedEvent extends MessageReceivedEvent
    {
        private static final long serialVersionUID = 1L;

        private final String mPeerIdentifier;
        private final String mAuthorAddress;
        private final int mEventType;
        private final String mUID;
        private final String mContent;
        private final Date mTimestamp;
        private final boolean mIsRead;

        public MockMessageReceivedEvent(
                String peerIdentifier,
                String authorAddress,
                int eventType,
                String uid,
                String content,
                boolean isRead)
        {
            // The base event gets the shared message, contact and date mocks; the overridden
            // getters below take the place of the values those would supply.
            super(mMessage, mContact, mDate);

            mPeerIdentifier = peerIdentifier;
            mAuthorAddress = authorAddress;
            mEventType = eventType;
            mUID = uid;
            mContent = content;
            // The timestamp is fixed at construction, so repeated reads by the handler and by
            // getProtobufChat convert the same instant.
            mTimestamp = new Date();
            mIsRead = isRead;
        }

        @Override
        public String getPeerIdentifier()
        {
            return mPeerIdentifier;
        }

        @Override
        public String getContactAddress()
        {
            return mAuthorAddress;
        }

        @Override
        public int getEventType()
        {
            return mEventType;
        }

        @Override
        public String getUID()
        {
            return mUID;
        }

        @Override
        public String getContent()
        {
            return mContent;
        }

        @Override
        public Date getTimestamp()
        {
            return mTimestamp;
        }

        @Override
        public boolean isMessageRead() {
            return mIsRead;
        }
    }

    /**
     * Delivered-message event with fixed peer, author, type, uid, content and timestamp, built the
     * same way as the received variant but without a read flag.
     */
    private class MockMessageDeliveredEvent extends MessageDeliveredEvent
    {
        private static final long serialVersionUID = 1L;

        private final String mPeerIdentifier;
        private final String mAuthorAddress;
        private final int mEventType;
        private final String mUID;
        private final String mContent;
        private final Date mTimestamp;

        public MockMessageDeliveredEvent(
                String peerIdentifier,
                String authorAddress,
                int eventType,
                String uid,
                String content)
        {
            // The base constructor receives the shared mocks; only the overridden getters carry
            // the test values.
            super(mMessage, mContact, mDate);

            mPeerIdentifier = peerIdentifier;
            mAuthorAddress = authorAddress;
            mEventType = eventType;
            mUID = uid;
            mContent = content;
            mTimestamp = new Date();
        }

        @Override
        public String getPeerIdentifier()
        {
            return mPeerIdentifier;
        }

        @Override
        public String getContactAddress()
        {
            return mAuthorAddress;
        }

        @Override
        public int getEventType()
        {
            return mEventType;
        }

        @Override
        public String getUID()
        {
            return mUID;
        }

        @Override
        public String getContent()
        {
            return mContent;
        }

        @Override
        public Date getTimestamp()
        {
            return mTimestamp;
        }
    }

    /**
     * Group received event whose getters return fixed values; its two constructors choose between
     * the shared room mock and an explicit room, which may be null.
     */
    private class MockChatRoomMessageReceivedEvent extends ChatRoomMessageReceivedEvent
    {
        private static final long serialVersionUID = 1L;

        private final String mPeerIdentifier;
        private final String mAuthorAddress;
        private final int mEventType;
        private final String mUID;
        private final String mContent;
        private final Date mTimestamp;

        public MockChatRoomMessageReceivedEvent(
                String peerIdentifier,
                String authorAddress,
                int eventType,
                String uid,
                String content,
                boolean isRead,
                boolean isClosed,
                String subject)
        {
            // Uses the shared chat room mock; the other constructor allows passing a null chat room.
            this(peerIdentifier, authorAddress, eventType, uid, content, isRead, isClosed, subject, mChatRoom);
        }

        public MockChatRoomMessageReceivedEvent(
                String peerIdentifier,
                String authorAddress,
                int eventType,
                String uid,
                String content,
                boolean isRead,
                boolean isClosed,
                String subject,
                ChatRoom chatRoom)
        {
            // The room, subject, read, closed and type arguments go to the base event, which the
            // handler reads through the getters not overridden here.
            super(mMessage, chatRoom, peerIdentifier, subject, mChatRoomMember, mDate, isRead,
                  isClosed, eventType);

            mPeerIdentifier = peerIdentifier;
            mAuthorAddress = authorAddress;
            mEventType = eventType;
            mUID = uid;
            mContent = content;
            mTimestamp = new Date();
        }

        @Override
        public String getPeerIdentifier()
        {
            return mPeerIdentifier;
        }

        @Override
        public String getContactAddress()
        {
            return mAuthorAddress;
        }

        @Override
        public int getEventType()
        {
            return mEventType;
        }

        @Override
        public String getUID()
        {
            return mUID;
        }

        @Override
        public String getContent()
        {
            return mContent;
        }

        @Override
        public Date getTimestamp()
        {
            return mTimestamp;
        }
    }

    /**
     * Group delivered event with fixed getters; the room passed to the base constructor is always
     * the shared room mock.
     */
    private class MockChatRoomMessageDeliveredEvent extends ChatRoomMessageDeliveredEvent
    {
        private static final long serialVersionUID = 1L;

        private final String mPeerIdentifier;
        private final String mAuthorAddress;
        private final int mEventType;
        private final String mUID;
        private final String mContent;
        private final Date mTimestamp;

        public MockChatRoomMessageDeliveredEvent(
                String peerIdentifier,
                String authorAddress,
                int eventType,
                String uid,
                String content,
                boolean isClosed,
                String subject)
        {
            // The closed flag and subject go only to the base event; the handler sees the subject
            // through whatever the base class exposes.
            super(mMessage, mChatRoom, peerIdentifier, subject, mDate, isClosed, eventType);

            mPeerIdentifier = peerIdentifier;
            mAuthorAddress = authorAddress;
            mEventType = eventType;
            mUID = uid;
            mContent = content;
            mTimestamp = new Date();
        }

        @Override
        public String getPeerIdentifier()
        {
            return mPeerIdentifier;
        }

        @Override
        public String getContactAddress()
        {
            return mAuthorAddress;
        }

        @Override
        public int getEventType()
        {
            return mEventType;
        }

        @Override
        public String getUID()
        {
            return mUID;
        }

        @Override
        public String getContent()
        {
            return mContent;
        }

        @Override
        public Date getTimestamp()
        {
            return mTimestamp;
        }

        /**
         * Returns the shared room mock, the same room the group tests stub for subject, joined and
         * muted.
         */
        public ChatRoom getChatRoom() {
            return mChatRoom;
        }
    }

    /**
     * Group delivery-failed event with fixed peer, author, type, uid and content. Its timestamp is
     * not overridden, so it comes from the date given to the base constructor.
     */
    private class MockChatRoomMessageDeliveryFailedEvent extends ChatRoomMessageDeliveryFailedEvent
    {
        private static final long serialVersionUID = 1L;

        private final String mUID;
        private final String mContent;
        private final int mEventType;
        private final String mPeerIdentifier;
        private final String mAuthorAddress;

        public MockChatRoomMessageDeliveryFailedEvent(
                String peerIdentifier,
                String authorAddress,
                int eventType,
                String uid,
                String content,
                int errorCode,
                String reason)
        {
            // The error code and reason go to the base event; getProtobufChat only checks that the
            // event type is a failed delivery.
            super(mMessage, mChatRoom, mChatRoomMember, errorCode, reason, new Date());
            mPeerIdentifier = peerIdentifier;
            mAuthorAddress = authorAddress;
            mUID = uid;
            mContent = content;
            mEventType = eventType;
        }

        @Override
        public String getPeerIdentifier()
        {
            return mPeerIdentifier;
        }

        @Override
        public String getContactAddress()
        {
            return mAuthorAddress;
        }

        @Override
        public int getEventType()
        {
            return mEventType;
        }

        @Override
        public String getUID()
        {
            return mUID;
        }

        @Override
        public String getContent()
        {
            return mContent;
        }

        /**
         * Returns the shared room mock, so failed-message notifications reach the same stubbed
         * room.
         */
        public ChatRoom getChatRoom() {
            return mChatRoom;
        }
    }
}

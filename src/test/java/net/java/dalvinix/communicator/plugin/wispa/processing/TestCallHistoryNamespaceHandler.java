/*
 * Tests for the call history namespace handler, covering registration, list requests, attention
 * updates and change notifications by checking what the handler sends back through the ack and the
 * connector. setUp replaces the static service lookups with Mockito static mocks and fills two
 * parallel fixture lists, then builds the handler. Index i of mCallRecords holds the input
 * CallRecord, and index i of mHistoricCalls holds the protobuf message the handler is expected to
 * produce from it. Each test then compares the handler's output with those expectations, and after
 * closes the static mocks so the next test can register them again.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.metaswitch.max.wispa.Callhistory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.java.dalvinix.communicator.impl.callhistory.CallPeerRecordImpl;
import net.java.dalvinix.communicator.impl.callhistory.CallRecordImpl;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.DateConverter;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.callhistory.CallRecord;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.DummyConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Answers;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Test for WISPA call history namespace handler
 */

@ExtendWith(MockitoExtension.class)
public class TestCallHistoryNamespaceHandler {
    /**
     * Recreated in each setUp after every stub is in place, so any service lookup the handler
     * makes while it is constructed sees the mocks.
     */
    private CallHistoryNamespaceHandler mHandler;
    /**
     * RETURNS_MOCKS makes unstubbed calls return empty or mock values instead of null, so handler
     * paths that no test stubs do not fail on null.
     */
    @Mock(answer = Answers.RETURNS_MOCKS)
    CallHistoryService mCallHistoryService;
    @Mock
    PhoneNumberUtilsService mPhoneNumberUtilsService;
    @Mock
    ResourceManagementService mResourceService;
    @Mock
    SocketIOClient mClient;
    @Mock
    AckRequest mAckSender;
    /**
     * Built with mock() in setUp instead of by annotation, so that it exists before the handler is
     * constructed there.
     */
    ElectronAPIConnector mConnector;
    /**
     * Paired by index with mHistoricCalls; tests such as testHandleList depend on both lists
     * holding the same number of entries in the same order.
     */
    private final List<CallRecord> mCallRecords = new ArrayList<>();
    private final List<Callhistory.HistoricCall> mHistoricCalls = new ArrayList<>();
    /**
     * Static mocks apply only to the current thread and stay active until closed, which is why
     * after closes each one.
     */
    private MockedStatic<WISPAActivator> wispaActivatorMockedStatic;
    private MockedStatic<ServiceUtils> serviceUtilsMockedStatic;
    private MockedStatic<ProtocolProviderActivator> protocolProviderActivatorMockedStatic;

    @BeforeEach
    public void setUp() {
        wispaActivatorMockedStatic = mockStatic(WISPAActivator.class);
        serviceUtilsMockedStatic = mockStatic(ServiceUtils.class);
        protocolProviderActivatorMockedStatic = mockStatic(ProtocolProviderActivator.class);
        // Runs the callback at argument index 2 at once and returns null, so code that waits for
        // its services to register continues synchronously inside the test.
        serviceUtilsMockedStatic.when(() -> ServiceUtils
                .getServices(any(), any(), any()))
                .thenAnswer((InvocationOnMock invocationOnMock) -> {
                    ServiceUtils.MultiServiceCallback callback =
                            invocationOnMock.getArgument(2);
                    callback.onServicesRegistered();
                    return null;
                });
        wispaActivatorMockedStatic.when(WISPAActivator::getCallHistoryService)
                .thenReturn(mCallHistoryService);
        wispaActivatorMockedStatic.when(WISPAActivator::getPhoneNumberUtilsService)
                .thenReturn(mPhoneNumberUtilsService);
        wispaActivatorMockedStatic.when(WISPAActivator::getThreadingService)
                .thenReturn(new MockThreadingService());
        wispaActivatorMockedStatic.when(WISPAActivator::getConfigurationService)
                .thenReturn(new DummyConfigurationService());
        protocolProviderActivatorMockedStatic.when(ProtocolProviderActivator::getResourceService)
                .thenReturn(mResourceService);
        mConnector = mock(ElectronAPIConnector.class);
        // Marked lenient because not every test touches these stubs, and the strict stubbing of
        // MockitoExtension would otherwise report them as unnecessary.
        lenient().when(mConnector.getClient(WISPANamespace.CALL_HISTORY))
                .thenReturn(mClient);
        // An identity formatter keeps each remote party unchanged, so the expected participants
        // built in buildParticipants can match the handler's output exactly.
        lenient().when(mPhoneNumberUtilsService.formatNumberToLocalOrE164(anyString()))
                .thenAnswer((InvocationOnMock invocationOnMock) ->
                        invocationOnMock.getArgument(0));
        lenient().when(mClient.isChannelOpen()).thenReturn(true);
        // Fixtures are built before the handler, so the record lists are complete whenever a test
        // stubs a lookup with them.
        createAllCallRecordsAndCalls();
        mHandler = new CallHistoryNamespaceHandler(mConnector);
    }

    @AfterEach
    public void after() {
        // Without close, the next test's mockStatic call on the same thread would fail because the
        // class is still registered.
        wispaActivatorMockedStatic.close();
        serviceUtilsMockedStatic.close();
        protocolProviderActivatorMockedStatic.close();
    }

    @Test
    public void testRegister() {
        // Handler arguments take the form of a payload first and a correlator second; registration
        // sends an empty byte array as its payload.
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(new byte[0]);
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleRegister(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData("REGISTERED CALLHISTORY");
        verify(mConnector).setClient(mHandler.getNamespace(), mClient);
    }

    @Test
    public void testHandleList() {
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        // A list request carries no payload, so index 0 is null.
        argsList.add(null);
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        // The handler is expected to request the history through findLast(-1); the test stubs that
        // call to return every fixture record.
        when(mCallHistoryService.findLast(-1)).thenReturn(mCallRecords);

        mHandler.handleList(mClient, multiTypeArgs, mAckSender);

        Callhistory.HistoricCallList.Builder listBuilder =
                Callhistory.HistoricCallList.newBuilder();
        // The expected list holds every fixture call in fixture order, so the handler must
        // preserve the order it gets from findLast.
        for (int i = 0; i < mCallRecords.size(); i++) {
            listBuilder.addHistoricCall(mHistoricCalls.get(i));
        }
        Callhistory.HistoricCallList list = listBuilder.build();
        verify(mCallHistoryService).findLast(-1);
        verify(mAckSender).sendAckData();
        // The formatter should run once per peer record across all records: six single-peer
        // records plus the two-peer conference give 8 calls.
        verify(mPhoneNumberUtilsService, times(mCallRecords.stream().mapToInt(
                record -> record.getPeerRecords().size()).sum()))
                .formatNumberToLocalOrE164(anyString());
        verify(mConnector).sendEvent(mHandler.getNamespace(),
                WISPAAction.DATA_LIST, list);
    }

    @Test
    public void testHandleUpdateUnsetAttention() {
        // Record 1 ("missed") has attention true, so this request asks the handler to clear the
        // flag.
        Callhistory.HistoricCall updateRequest =
                Callhistory.HistoricCall.newBuilder().setUid("missed").setAttention(false).build();
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(updateRequest.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        when(mCallHistoryService.findByUid(anyString()))
                .thenReturn(mCallRecords.get(1));

        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mCallHistoryService).findByUid(anyString());
        ArgumentCaptor<CallRecord> captor = ArgumentCaptor.forClass(CallRecord.class);
        verify(mCallHistoryService).updateAttentionState(captor.capture());
        CallRecord record = captor.getValue();
        // The captured object is the fixture record itself, so this checks that the handler
        // changed its attention to false before passing it on.
        assertFalse(record.getAttention());
    }

    @Test
    public void testHandleUpdateSetAttentionNoop() {
        // The request asks for attention true on a record that already has it; the test expects no
        // persisted update, but it still expects a DATA_LIST event.
        Callhistory.HistoricCall updateRequest =
                Callhistory.HistoricCall.newBuilder().setUid("missed").setAttention(true).build();
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(updateRequest.toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        when(mCallHistoryService.findByUid(anyString()))
                .thenReturn(mCallRecords.get(1));

        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        verify(mAckSender).sendAckData();
        verify(mCallHistoryService).findByUid(anyString());
        verify(mCallHistoryService, never()).updateAttentionState(any());
        verify(mConnector).sendEvent(eq(mHandler.getNamespace()), eq(WISPAAction.DATA_LIST),
                any());
    }

    @Test
    public void testNotifyCreateCall() {
        // In the map, true marks a created record, which should produce a DATA event, and false
        // marks a deleted one, which should produce a DELETED event.
        HashMap<CallRecord, Boolean> transaction = new HashMap<>();
        transaction.put(mCallRecords.get(0), true);

        mHandler.callHistoryChanged(transaction);
        Callhistory.HistoricCall call = mHistoricCalls.get(0);
        // The formatter must receive the party stripped of its domain: "0123456789@abc" becomes
        // "0123456789".
        verify(mPhoneNumberUtilsService).formatNumberToLocalOrE164(
                mHistoricCalls.get(0).getParticipant(0).getRemoteParty());
        verify(mConnector).sendEvent(mHandler.getNamespace(),
                WISPAAction.DATA, call);
    }

    @Test
    public void testNotifyDeleteCall() {
        HashMap<CallRecord, Boolean> transaction = new HashMap<>();
        transaction.put(mCallRecords.get(3), false);

        mHandler.callHistoryChanged(transaction);
        // A deletion event carries only the uid, not the full call.
        Callhistory.HistoricCall call =
                Callhistory.HistoricCall.newBuilder().setUid(mCallRecords.get(3).getUid()).build();
        verify(mConnector).sendEvent(mHandler.getNamespace(),
                WISPAAction.DELETED, call);
    }

    @Test
    public void testNotifyCreateAndDeleteCall() {
        HashMap<CallRecord, Boolean> transactions = new HashMap<>();
        // Both entries are handled in a single call, and HashMap order is not fixed, so the two
        // verifications do not check the order of the events.
        transactions.put(mCallRecords.get(1), true);
        transactions.put(mCallRecords.get(2), false);

        mHandler.callHistoryChanged(transactions);
        Callhistory.HistoricCall createdCall = mHistoricCalls.get(1);
        Callhistory.HistoricCall deletedCall =
                Callhistory.HistoricCall.newBuilder().setUid(mCallRecords.get(2).getUid()).build();
        verify(mConnector).sendEvent(mHandler.getNamespace(),
                WISPAAction.DELETED, deletedCall);
        verify(mConnector).sendEvent(mHandler.getNamespace(),
                WISPAAction.DATA, createdCall);
    }

    private void createCallRecordAndCall(String uid, String direction, Integer duration,
                                         String[] peerAddresses, Integer endReason, Boolean attention) {
        // A fixed start keeps the ISO start string the same on every run; the end is start plus
        // duration seconds, so duration 5 puts it 5000 ms later.
        Date startTime = new Date(1606999614655L);
        // The arithmetic is int multiplication; the largest fixture, 100000 s, gives 100,000,000
        // ms, which stays within int range.
        Date endTime = new Date(startTime.getTime() + duration * 1000);
        Callhistory.HistoricCall.Builder call = Callhistory.HistoricCall.newBuilder();
        call.setUid(uid)
                .setDuration(duration)
                .setDatetimeStarted(DateConverter.convertToISO(startTime))
                .setAttention(attention);
        CallRecord record = new CallRecordImpl();
        record.setUid(uid);
        record.setDirection(direction);
        record.setStartTime(startTime);
        record.setEndTime(endTime);
        record.setEndReason(endReason);
        record.setAttention(attention);

        List<Callhistory.Participant> participants =
                buildParticipants(record, peerAddresses, startTime, endTime);
        call.addAllParticipant(participants);
        // The expected type is derived from the same inputs given to the record, following the
        // rules in getCallType.
        call.setType(getCallType(direction, duration, endReason));

        mCallRecords.add(record);
        mHistoricCalls.add(call.build());
    }

    /**
     * Adds one peer record to the CallRecord for each address and builds the matching expected
     * participant, so the peer records and the participants stay in the same order.
     */
    private List<Callhistory.Participant> buildParticipants(CallRecord record,
                                                            String[] peerAddresses,
                                                            Date startTime,
                                                            Date endTime) {
        List<Callhistory.Participant> participants = new ArrayList<>();

        for (String peerAddress : peerAddresses) {
            CallPeerRecordImpl peerRecord = new CallPeerRecordImpl(peerAddress, startTime, endTime);
            peerRecord.setDisplayName(peerAddress);
            // The peer is added through the list returned by getPeerRecords, which relies on that
            // list being the record's own mutable list.
            record.getPeerRecords().add(peerRecord);

            String remoteParty;
            // The remote party is the text before the first "@": "273849506@abc" gives
            // "273849506", while "1234567980" stays whole.
            if (peerAddress.contains("@")) {
                remoteParty = peerAddress.substring(0, peerAddress.indexOf("@"));
            } else {
                remoteParty = peerAddress;
            }
            Callhistory.Participant.Builder participant = Callhistory.Participant.newBuilder();
            participant.setRemoteParty(remoteParty);
            // The display name keeps the full address, domain included, matching the display name
            // set on the peer record.
            participant.setDisplayName(peerAddress);
            participants.add(participant.build());
        }

        return participants;
    }

    /**
     * An incoming call with duration 0 and an end reason other than 200 is MISSED; any other
     * incoming call is IN, and every other direction is OUT.
     */
    private Callhistory.CallType getCallType(String direction, Integer duration, Integer endReason) {
        if ("in".equals(direction)) {
            // With the fixtures, "missed" (0, -1) gives MISSED, "inAnother" (0, 200) gives IN, and
            // "missedOut" is OUT despite its zero duration because of its direction.
            if (duration == 0 && endReason != 200) {
                return Callhistory.CallType.MISSED;
            } else {
                return Callhistory.CallType.IN;
            }
        } else {
            return Callhistory.CallType.OUT;
        }
    }

    /**
     * Builds seven records; index 1 ("missed") is the only one with attention true, which the
     * update tests rely on.
     */
    private void createAllCallRecordsAndCalls() {
        // Parameters: uid, direction, duration, peers, endReason, attention
        createCallRecordAndCall("in", "in", 5,
                new String[]{"0123456789@abc"}, -1, false);
        createCallRecordAndCall("missed", "in", 0,
                new String[]{"273849506@abc"}, -1, true);
        createCallRecordAndCall("out", "out", 5,
                new String[]{"1234567980"}, -1, false);
        createCallRecordAndCall("missedOut", "out", 0,
                new String[]{"3421568709@abc"}, -1, false);
        // The 100000 s duration exercises a large value in both the end time calculation and the
        // protobuf duration field.
        createCallRecordAndCall("longOut", "out", 100000,
                new String[]{"0129876543"}, -1, false);
        createCallRecordAndCall("inAnother", "in", 0,
                new String[]{"5647382910"}, 200, false);
        // The only record with two peers gives two participants and two formatter calls, and it
        // reuses addresses from records 2 and 3.
        createCallRecordAndCall("outConference", "out", 5,
                new String[]{"1234567980", "3421568709@abc"}, -1, false);
    }
}

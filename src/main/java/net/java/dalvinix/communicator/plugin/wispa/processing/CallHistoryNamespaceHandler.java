package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Callhistory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.DateConverter;
import net.java.dalvinix.communicator.plugin.wispa.util.MessageHelper;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.callhistory.CallPeerRecord;
import net.java.dalvinix.communicator.service.callhistory.CallRecord;
import net.java.dalvinix.communicator.service.callhistory.event.CallHistoryChangeListener;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.util.Hasher;

public class CallHistoryNamespaceHandler extends NamespaceHandler implements CallHistoryChangeListener
{
    private static final Logger sLog = Logger.getLogger(CallHistoryNamespaceHandler.class);
    private static final WISPANamespace NAMESPACE = WISPANamespace.CALL_HISTORY;
    private static CallHistoryService sCallHistoryService;
    private static PhoneNumberUtilsService sPhoneNumberUtilsService;

    /**
     * Create an instance of the call history namespace handler. Once the required
     * services are available, any queued actions are processed.
     */
    public CallHistoryNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector);
        sLog.entry();

        ServiceUtils.MultiServiceCallback servicesRegisteredCallback =
            new ServiceUtils.MultiServiceCallback()
        {
            @Override
            public void onServicesRegistered()
            {
                sLog.info("Got all services");
                // Both services are stored in static fields, so they are shared by every instance.
                // They stay null until this callback runs, which is why canRunActions checks them.
                sCallHistoryService = WISPAActivator.getCallHistoryService();
                sPhoneNumberUtilsService = WISPAActivator.getPhoneNumberUtilsService();

                // The listener is registered before queued actions run, so changes made while the
                // queue is draining are still reported.
                sCallHistoryService.addCallHistoryChangeListener(CallHistoryNamespaceHandler.this);
                // Actions that arrived before the services were available were queued by
                // ensureActionRuns and are run here.
                processQueuedActions();
            }
        };

        ServiceUtils.getServices(WISPAActivator.getBundleContext(),
                                 new Class[]{CallHistoryService.class,
                                             PhoneNumberUtilsService.class},
                                 servicesRegisteredCallback);

        sLog.exit();
    }

    /**
     * @return the namespace this handler is processing events for
     */
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    /**
     * Adds the specific listeners to WISPA for this namespace.
     */
    @Override
    public void addWispaEventListeners()
    {
        sLog.entry();

        super.addWispaEventListeners();
        mConnector.addEventListener(NAMESPACE, WISPAAction.LIST, this::handleList);
        mConnector.addEventListener(NAMESPACE, WISPAAction.UPDATE, this::handleUpdate);

        sLog.exit();
    }

    public void removeListeners()
    {
        sLog.entry();

        super.removeListeners();
        mConnector.removeEventListener(NAMESPACE, WISPAAction.LIST);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.UPDATE);

        // This can be called before the services callback has run, when no listener has been
        // registered yet.
        if (sCallHistoryService != null)
        {
            sCallHistoryService.removeCallHistoryChangeListener(this);
        }

        sLog.exit();
    }

    /**
     * Log the data in the specified event and WISPA action.
     *
     * @param event   the message from WISPA which has been handled.
     * @param message the decoded message.
     */
    public void logMessage(WISPAAction event, MessageLite message)
    {
        switch (event)
        {
            case DATA:
            {
                // The cast assumes each action is paired with its matching message type: DATA and
                // DELETED carry a HistoricCall, and DATA_LIST carries a HistoricCallList. A
                // mismatch throws ClassCastException.
                Callhistory.HistoricCall historicCall = (Callhistory.HistoricCall) message;
                sLog.wispa("Sending call history data message historic call with: "
                                                + sanitiseHistoricCallForLogging(historicCall));
                break;
            }
            case DATA_LIST:
            {
                Callhistory.HistoricCallList historicCallList = (Callhistory.HistoricCallList) message;
                sLog.wispa(sanitiseHistoricCallsForLogging(historicCallList));
                break;
            }
            case DELETED:
            {
                Callhistory.HistoricCall deletedCall = (Callhistory.HistoricCall) message;
                sLog.wispa("Sending call history deleted message historic call with uid: "
                                           + deletedCall.getUid());
                break;
            }
            default:
            {
                sLog.error("Unknown call history wispa action: " + event);
                break;
            }
        }
    }

    /**
     * Sanitise the list of historic calls for logging
     *
     * @param historicCallList The list of historic calls
     * @return A string representing the sanitised list of historic calls
     */
    private String sanitiseHistoricCallsForLogging(Callhistory.HistoricCallList historicCallList)
    {
        StringBuilder scrubbedCalls = new StringBuilder();
        List<Callhistory.HistoricCall> historicCalls = historicCallList.getHistoricCallList();
        scrubbedCalls.append("Logging historic call list:");
        for (Callhistory.HistoricCall historicCall : historicCalls)
        {
            // Each call is followed by a newline, but the header has none, so the first call
            // follows it directly on the same line.
            scrubbedCalls.append(sanitiseHistoricCallForLogging(historicCall)).append("\n");
        }
        return scrubbedCalls.toString();
    }

    /**
     * Sanitise a historic call for logging
     *
     * @param historicCall The historic call
     * @return A string representing the sanitised historic call
     */
    private String sanitiseHistoricCallForLogging(Callhistory.HistoricCall historicCall)
    {
        // Display names and remote parties are passed through Hasher.logHasher so that raw
        // identities never reach the log. The UID, times, type and attention are logged as they
        // are.
        List<String> participants = historicCall.getParticipantList().stream()
                .map(p -> "{" +
                        "display name:" + Hasher.logHasher(p.getDisplayName()) +
                        ", remote party:" + Hasher.logHasher(p.getRemoteParty()) +
                        "}")
                .collect(Collectors.toList());
        return "UID:" + historicCall.getUid() +
                ", participants:" + participants +
                ", datetime started:" + historicCall.getDatetimeStarted() +
                ", duration:" + historicCall.getDuration() +
                ", type:" + historicCall.getType() +
                ", attention:" + historicCall.getAttention();
    }

    /**
     * @return true if the required services for the call history functions are available
     */
    protected boolean canRunActions()
    {
        // The handler's actions need both services, since formatting numbers uses the phone number
        // utilities.
        return ((sCallHistoryService != null) &&
                (sPhoneNumberUtilsService != null));
    }

    /**
     * Handle the List action over the WISPA namespace.  The processing is performed
     * on a dedicated interface thread, but after acknowledging the incoming message.
     *
     * @param client    WISPA client.
     * @param args      The data arguments.
     * @param ackSender Used to acknowledge the message.
     */
    public void handleList(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.entry();

        // Acknowledge the message back to clarity so that WISPA doesn't have to wait
        // for us to process it.
        sLog.wispa("Handle list call history in message, correlator: " + args.get(1));
        // The ack is sent before any parsing or lookup, so WISPA gets it even if processing later
        // fails. args.get(1) holds the correlator and is only logged.
        ackSender.sendAckData();

        // Get a list of the calls.
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.wispa("Process list call history in message, correlator: " + args.get(1));

            sendCallsList();
        });

        // Runs now if the services are ready, or queues the action until onServicesRegistered
        // calls processQueuedActions.
        ensureActionRuns("processListCallHistory", processThread);

        sLog.exit();
    }

    /**
     * Send a list of the call history to WISPA.
     */
    private void sendCallsList()
    {
        sLog.entry();

        // Read all the call history
        Collection<CallRecord> callHistory = sCallHistoryService.findLast(-1);

        // Now add each entry to the call list.
        Callhistory.HistoricCallList.Builder calls = Callhistory.HistoricCallList.newBuilder();

        for (CallRecord record : callHistory)
        {
            calls.addHistoricCall(createWISPACall(record));
        }

        // Build the message to be sent over WISPA.
        sendEvent(WISPAAction.DATA_LIST, calls.build());

        // Request to load the call history data from the network.
        // This also runs whenever handleUpdate resends the list, so every resend triggers another
        // network load.
        sCallHistoryService.getNetworkCallHistoryHandler().loadNetworkCallHistory();

        sLog.exit();
    }

    /**
     * Handle the update action over the WISPA namespace.  The processing is performed
     * on a dedicated interface thread, but after acknowledging the incoming message.
     *
     * @param client    WISPA client.
     * @param args      The data arguments.
     * @param ackSender Used to acknowledge the message.
     */
    public void handleUpdate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.entry();

        // Acknowledge the message back to clarity so that WISPA doesn't have to wait
        // for us to process it.
        sLog.wispa("Handle update historic call in message, correlator: " + args.get(1));
        ackSender.sendAckData();

        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.wispa("Process update historic call in message, correlator: " + args.get(1));
            Callhistory.HistoricCall historicCall;

            try
            {
                // args.get(0) is expected to be a byte[] holding wrapped protobuf data. Any other
                // type throws ClassCastException, which the catch below does not handle.
                historicCall = Callhistory.HistoricCall.parseFrom(MessageHelper.unwrapData((byte[]) args.get(0)));
            }
            catch (InvalidProtocolBufferException e)
            {
                // A message that can't be parsed is logged and dropped, and no list is resent.
                sLog.error("Error parsing historic call data: " + e);
                return;
            }

            sLog.wispa("Historic call was: " + sanitiseHistoricCallForLogging(historicCall));
            String uid = historicCall.getUid();
            CallRecord record = sCallHistoryService.findByUid(uid);

            // An update for a UID the service doesn't know is not treated as an error. The whole
            // history is resent so WISPA can reconcile its state.
            if (record == null)
            {
                // Resend the call history so that WISPA can work out what to do.
                sLog.warn("Cannot update, missing call history record " + uid);
                sendCallsList();
            }
            else
            {
                Boolean newAttentionValue = historicCall.getAttention();

                // This compares a Boolean with a boolean by value, since the Boolean is unboxed.
                // The record is changed and persisted only when the attention flag really differs;
                // otherwise the full list is resent so WISPA can correct its view.
                if (record.getAttention() != newAttentionValue)
                {
                    record.setAttention(newAttentionValue);
                    sCallHistoryService.updateAttentionState(record);
                }
                else
                {
                    // Resend the call history so that WISPA has the current state.
                    sLog.warn("Historic call already has desired state.");
                    sendCallsList();
                }
            }
        });

        ensureActionRuns("processUpdateCallHistory", processThread);

        sLog.exit();
    }

    /**
     * Notify WISPA that a call history record has been created or updated. Actual
     * notification is done on the interface thread.
     *
     * @param record the new/updated historic call record.
     */
    private void notifyCallHistoryRecordCreatedOrChanged(CallRecord record)
    {
        sLog.entry();

        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.debug("Notify of a call record created");
            sendEvent(WISPAAction.DATA, createWISPACall(record));
        });
        ensureActionRuns("notifyAddedHistoricalCall", processThread);

        sLog.exit();
    }

    /**
     * Notify WISPA that a call history record has been deleted.
     *
     * @param record the deleted historic call record.
     */
    private void notifyCallHistoryRecordDeleted(CallRecord record)
    {
        sLog.entry();

        // Unlike create/change, deletion is sent on the calling thread without ensureActionRuns,
        // and the message carries only the UID.
        sLog.debug("Notify that a call record has been deleted");
        Callhistory.HistoricCall.Builder deletedCall =
            Callhistory.HistoricCall.newBuilder().setUid(record.getUid());

        sendEvent(WISPAAction.DELETED, deletedCall.build());
        sLog.exit();
    }

    /**
     * Build a WISPA call from the call record given.
     *
     * @param record the call record.
     * @return the WISPA historic call.
     */
    private static Callhistory.HistoricCall createWISPACall(CallRecord record)
    {
        sLog.entry();

        // getPeerRecords is appended to the debug log unhashed.
        sLog.debug("build wispa call for " + record.getUid() + " " +
                                        record.getPeerRecords() + " " + record.getDirection());
        Callhistory.HistoricCall.Builder wispaCall = Callhistory.HistoricCall.newBuilder();

        wispaCall.setUid(record.getUid());
        // Copy all the participants.
        for (CallPeerRecord peerRecord : record.getPeerRecords())
        {
            Callhistory.Participant.Builder participant = Callhistory.Participant.newBuilder();
            String displayName = peerRecord.getDisplayName();
            String remoteParty = (peerRecord.getPeerAddress() != null) ? peerRecord.getPeerAddress() : "";

            // Only the part before the first "@" is kept, so "1234@host" becomes "1234" before
            // number formatting. A null peer address becomes "" first, so contains() never sees
            // null.
            if (remoteParty.contains("@"))
            {
                remoteParty = remoteParty.substring(0, remoteParty.indexOf("@"));
            }

            String formattedRemoteParty = sPhoneNumberUtilsService.formatNumberToLocalOrE164(remoteParty);

            // A formatted remote party of "anonymous" is sent as empty rather than as text.
            if ("anonymous".equals(formattedRemoteParty))
            {
                formattedRemoteParty = "";
            }

            participant.setRemoteParty(formattedRemoteParty);
            // A display name of "No name" in any case is sent as empty.
            if ("No name".equalsIgnoreCase(displayName))
            {
                displayName = "";
            }
            participant.setDisplayName(displayName);
            wispaCall.addParticipant(participant);
        }

        // Duration of the call in seconds.
        long startTimeMSec = record.getStartTime().getTime();
        long endTimeMSec = record.getEndTime().getTime();
        // Whole seconds between start and end, truncated toward zero: a start at 1000 ms and an
        // end at 62999 ms gives 61. toIntExact throws ArithmeticException instead of wrapping if
        // the gap exceeds the int range, and an end before the start gives a negative duration.
        int duration = Math.toIntExact((endTimeMSec - startTimeMSec) / 1000);

        wispaCall.setDuration(duration);

        switch (record.getDirection())
        {
            case "in":
                // A zero-length incoming call is missed unless its end reason is 200.
                if ((duration == 0) && (record.getEndReason() != 200))
                {
                    wispaCall.setType(Callhistory.CallType.MISSED);
                }
                else
                {
                    wispaCall.setType(Callhistory.CallType.IN);
                }
                break;
            case "out":
                wispaCall.setType(Callhistory.CallType.OUT);
                break;

            // Directions other than "in" or "out" leave the type unset, so the message carries the
            // protobuf default for CallType.
            default:
                break;
        }

        // Date/Time. We use the start time of the call, not the end time.
        wispaCall.setDatetimeStarted(DateConverter.convertToISO(record.getStartTime()));
        wispaCall.setAttention(record.getAttention());

        sLog.exit();
        return wispaCall.build();
    }

    /**
     * Handle a callHistoryChanged event. This method may be called on any thread.
     *
     * @param transactions The map of record changes.
     */
    public void callHistoryChanged(HashMap<CallRecord, Boolean> transactions)
    {
        sLog.entry();

        // A true value means the record was created or changed, and false means it was deleted. A
        // null value would throw NullPointerException when unboxed in the if.
        for (CallRecord record : transactions.keySet())
        {
            if (transactions.get(record))
            {
                notifyCallHistoryRecordCreatedOrChanged(record);
            }
            else
            {
                notifyCallHistoryRecordDeleted(record);
            }
        }

        sLog.exit();
    }
}

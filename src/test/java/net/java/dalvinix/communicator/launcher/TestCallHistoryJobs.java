/*
 * Checks the call history namespace against the program started as main. Two records are added to
 * the history service before the client registers. The test then checks LIST, UPDATE of the
 * attention flag for a known and an unknown uid, and the pushes for records the host adds and
 * removes. Every record shares one fixed start time, and its end time is that start plus its
 * duration, so the pushed duration and ISO start can be compared with fixed values. nextData
 * passes over pushes of other calls, so extra pushes do not upset the order.
 */
package net.java.dalvinix.communicator.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.metaswitch.max.wispa.Callhistory;

import java.util.Date;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.java.dalvinix.communicator.impl.callhistory.CallHistoryServiceImpl;
import net.java.dalvinix.communicator.impl.callhistory.CallPeerRecordImpl;
import net.java.dalvinix.communicator.impl.callhistory.CallRecordImpl;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.callhistory.CallRecord;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.junit.jupiter.api.Test;

/**
 * The call history jobs, through the program as main starts it, with a socket.io client as the
 * front end.
 */
public class TestCallHistoryJobs
{
    /**
     * Milliseconds since the epoch. Its last three digits, 655, come back as the milliseconds of
     * the pushed ISO start time.
     */
    private static final long START = 1606999614655L;

    private WISPATestClient mClient;

    @Test
    public void testListUpdateAndHostChanges() throws Exception
    {
        WISPATestClient.startProgram();
        CallHistoryServiceImpl history = (CallHistoryServiceImpl) ServiceUtils.getService(
            WISPAActivator.getBundleContext(), CallHistoryService.class);
        history.addRecord(record("answered", 65, 200, false, "0123456789@example.com", "Alice"));
        history.addRecord(record("missed", 0, 487, true, "273849506", "Bob"));

        mClient = new WISPATestClient(WISPANamespace.CALL_HISTORY);
        mClient.request(WISPAAction.REGISTER, new byte[0]);

        // LIST: both calls with their participants, durations, types and ISO start times.
        mClient.request(WISPAAction.LIST, new byte[0]);
        Map<String, Callhistory.HistoricCall> calls = list();
        assertEquals(2, calls.size());
        Callhistory.HistoricCall answered = calls.get("answered");
        assertEquals("0123456789", answered.getParticipant(0).getRemoteParty());
        assertEquals("Alice", answered.getParticipant(0).getDisplayName());
        // Whole seconds between the start and end times set by record: 65.
        assertEquals(65, answered.getDuration());
        // record gives every call direction in. The second record, with zero duration and the
        // attention flag set, is pushed as MISSED instead.
        assertEquals(Callhistory.CallType.IN, answered.getType());
        assertEquals("2020-12-03T12:46:54.655Z", answered.getDatetimeStarted());
        Callhistory.HistoricCall missed = calls.get("missed");
        assertEquals("273849506", missed.getParticipant(0).getRemoteParty());
        assertEquals(0, missed.getDuration());
        assertEquals(Callhistory.CallType.MISSED, missed.getType());
        assertEquals("2020-12-03T12:46:54.655Z", missed.getDatetimeStarted());

        // UPDATE of the attention flag changes it in the service and comes back as DATA.
        mClient.request(WISPAAction.UPDATE, Callhistory.HistoricCall.newBuilder()
            .setUid("missed").setAttention(false).build().toByteArray());
        // Waits for the DATA push of that call with its attention now cleared, passing over any
        // earlier push.
        nextData(WISPAAction.DATA, c -> c.getUid().equals("missed") && !c.getAttention());
        assertFalse(history.findByUid("missed").getAttention());

        // UPDATE of an unknown uid pushes the whole list.
        mClient.request(WISPAAction.UPDATE, Callhistory.HistoricCall.newBuilder()
            .setUid("unknown").setAttention(true).build().toByteArray());
        // An unknown uid brings a DATA_LIST push holding the same two uids.
        assertEquals(calls.keySet(), list().keySet());

        // A record the host adds is pushed as DATA, one it removes as DELETED with its uid.
        CallRecord added = record("dialled", 30, 200, false, "5647382910", "Carol");
        // Overrides the direction in set by record, so the push has type OUT.
        added.setDirection("out");
        history.addRecord(added);
        Callhistory.HistoricCall pushed = nextData(WISPAAction.DATA, c -> c.getUid().equals("dialled"));
        assertEquals(Callhistory.CallType.OUT, pushed.getType());
        history.removeRecord(added);
        nextData(WISPAAction.DELETED, c -> c.getUid().equals("dialled"));
        mClient.close();
    }

    private static CallRecord record(String uid, int seconds, int endReason, boolean attention,
                                     String address, String name)
    {
        CallRecord record = new CallRecordImpl();
        record.setUid(uid);
        record.setDirection("in");
        record.setStartTime(new Date(START));
        // The 1000L makes the product a long, so a large duration cannot overflow int. For 65
        // seconds the end is START + 65000.
        record.setEndTime(new Date(START + seconds * 1000L));
        record.setEndReason(endReason);
        record.setAttention(attention);
        // The peer spans the whole call, from the record's start to its end.
        CallPeerRecordImpl peer = new CallPeerRecordImpl(address, record.getStartTime(),
                                                         record.getEndTime());
        peer.setDisplayName(name);
        record.getPeerRecords().add(peer);
        return record;
    }

    private Map<String, Callhistory.HistoricCall> list() throws Exception
    {
        // toMap throws IllegalStateException on a repeated uid, so a list holding duplicates fails
        // the test.
        return Callhistory.HistoricCallList.parseFrom(mClient.next(WISPAAction.DATA_LIST))
            .getHistoricCallList().stream()
            .collect(Collectors.toMap(Callhistory.HistoricCall::getUid, c -> c));
    }

    /**
     * @return the next push of the action whose call matches, passing over earlier pushes
     */
    private Callhistory.HistoricCall nextData(WISPAAction action,
                                              Predicate<Callhistory.HistoricCall> matches)
        throws Exception
    {
        // There is no limit on rounds; the loop ends only on a match or when mClient.next throws.
        while (true)
        {
            Callhistory.HistoricCall call = Callhistory.HistoricCall.parseFrom(mClient.next(action));
            if (matches.test(call))
            {
                return call;
            }
        }
    }
}

/*
 * Exercises the meetings namespace end to end through a WISPATestClient registered to MEETINGS.
 * Each test opens a fresh client whose REGISTER must be acknowledged, and tearDown closes it.
 * Requests on the namespace answer with an empty array, and the meeting list that results then
 * arrives as a DATA_LIST push, which list and request read back through nextList. Front-end
 * actions are checked by the messages the conference service logs, gathered by a handler attached
 * to that logger for the span of each test. testActionsAndMotion deletes the meeting it makes, so
 * the list test can expect to start empty.
 */
package net.java.dalvinix.communicator.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.metaswitch.max.wispa.Contacts;
import com.metaswitch.max.wispa.Meetings;
import com.metaswitch.max.wispa.Messaging;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.java.dalvinix.communicator.plugin.conference.ConferenceServiceImpl;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The meetings namespace's jobs, through the program as main starts it.
 */
public class TestMeetingsJobs
{
    /**
     * What the conference service stand-in logged.
     */
    private final List<String> mConferenceLog = new CopyOnWriteArrayList<>();

    // Held here, so that the logger and its handler are not collected while the test runs.
    private final Logger mLogger = Logger.getLogger(ConferenceServiceImpl.class.getName());

    /**
     * Copies every record's message, at any level, into mConferenceLog so that action can look for
     * it. flush and close do nothing because nothing is buffered.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void publish(LogRecord record)
        {
            // getMessage is the raw, unformatted message, so an expected text must match it
            // exactly, with no parameters filled in.
            mConferenceLog.add(record.getMessage());
        }

        @Override
        public void flush()
        {
        }

        @Override
        public void close()
        {
        }
    };

    /**
     * Saved as Ann's chat address and named as a remote party of the created meeting, so the
     * meeting's parties can be matched to the saved contacts.
     */
    private static final String ANN = "ann@im.example";

    private static final String BOB = "bob@im.example";

    /**
     * Replaced in each setUp, so no pushes or replies carry over between tests.
     */
    private WISPATestClient mClient;

    @BeforeEach
    public void setUp() throws Exception
    {
        // Attached before the client registers, so messages from the first request on are caught.
        // It is removed in tearDown so handlers don't pile up on the shared logger across tests.
        mLogger.addHandler(mHandler);
        mClient = new WISPATestClient(WISPANamespace.MEETINGS);
        assertArrayEquals(new Object[]{"REGISTERED MEETINGS"},
                          mClient.request(WISPAAction.REGISTER, new byte[0]));
    }

    @AfterEach
    public void tearDown()
    {
        // Closed before the handler is removed.
        mClient.close();
        mLogger.removeHandler(mHandler);
    }

    private Meetings.MeetingList nextList() throws Exception
    {
        // Takes the next DATA_LIST push and parses it as the namespace's meeting list.
        return Meetings.MeetingList.parseFrom(mClient.next(WISPAAction.DATA_LIST));
    }

    private Meetings.MeetingList list() throws Exception
    {
        // LIST answers with an empty array; the list itself comes only as the push read next.
        assertArrayEquals(new Object[0], mClient.request(WISPAAction.LIST, new byte[0]));
        return nextList();
    }

    /**
     * Shared by CREATE, UPDATE and DELETE: the meeting is sent serialized, an empty reply is
     * required, and the list pushed after the change is returned.
     */
    private Meetings.MeetingList request(WISPAAction action, Meetings.Meeting meeting)
        throws Exception
    {
        assertArrayEquals(new Object[0], mClient.request(action, meeting.toByteArray()));
        return nextList();
    }

    @Test
    public void testListCreateUpdateDelete() throws Exception
    {
        // Precondition for the counts below: no meeting exists yet.
        assertEquals(0, list().getMeetingCount());

        // The new user saves two contacts with chat addresses, through the add-contact window.
        WISPATestClient contacts = new WISPATestClient(WISPANamespace.CONTACTS);
        // The contacts client's REGISTER reply is not checked; it only has to be registered before
        // the add-contact actions.
        contacts.request(WISPAAction.REGISTER, new byte[0]);
        MetaContact ann = save(contacts, "Ann", ANN);
        MetaContact bob = save(contacts, "Bob", BOB);
        // Closed once both contacts are saved, since it serves no later step.
        contacts.close();

        Meetings.Meeting asked = Meetings.Meeting.newBuilder()
            .addRemoteParty(Messaging.ChatAddress.newBuilder().setValue(ANN))
            .addRemoteParty(Messaging.ChatAddress.newBuilder().setValue(BOB))
            .build();
        // The asked meeting has no uid, so the non-empty uid checked next must come from the
        // program.
        Meetings.MeetingList created = request(WISPAAction.CREATE, asked);
        assertEquals(1, created.getMeetingCount());
        String uid = created.getMeeting(0).getUid();
        assertFalse(uid.isEmpty());
        // The conference service must hold the MetaContacts found for both chat addresses; a Set
        // makes the order of parties irrelevant.
        assertEquals(Set.of(ann, bob), conferenceService().getParticipants());
        // A later LIST must give exactly what CREATE pushed.
        assertEquals(created, list());

        // The same parties with the assigned uid, so an UPDATE that changes nothing must push the
        // same list as before.
        Meetings.Meeting update = Meetings.Meeting.newBuilder(asked).setUid(uid).build();
        assertEquals(created, request(WISPAAction.UPDATE, update));

        // DELETE needs only the uid; the pushed list and a fresh LIST must both be empty.
        assertEquals(0, request(WISPAAction.DELETE, Meetings.Meeting.newBuilder().setUid(uid).build())
            .getMeetingCount());
        assertEquals(0, list().getMeetingCount());
    }

    private static ConferenceServiceImpl conferenceService()
    {
        // Cast to the implementation because getParticipants is read from it.
        return (ConferenceServiceImpl) ServiceUtils.getService(WISPAActivator.getBundleContext(),
                                                               ConferenceService.class);
    }

    /**
     * @return the contact saved through the contacts namespace's add-contact window
     */
    private static MetaContact save(WISPATestClient contacts, String firstName, String imAddress)
        throws Exception
    {
        // Saving goes through the add-contact action rather than the contact list directly. The
        // reply is not checked, and the contact appears later, so the loop below polls for it.
        contacts.request(WISPAAction.ACTION, Contacts.ContactsAction.newBuilder().setViewAddContact(
            Contacts.ManageWithOptionsAction.newBuilder().setContact(Contacts.Contact.newBuilder()
                .setIdentity(Contacts.Identity.newBuilder().setFirstName(firstName))
                .setIm(Messaging.ChatAddress.newBuilder().setValue(imAddress))))
            .build().toByteArray());
        MetaContactListService contactList = ServiceUtils.getService(
            WISPAActivator.getBundleContext(), MetaContactListService.class);
        MetaContact saved = null;
        // Up to 50 tries 100 ms apart, about 5 seconds, stopping as soon as a contact with that
        // chat address is found.
        for (int i = 0; i < 50 && saved == null; i++)
        {
            Thread.sleep(100);
            saved = contactList.findMetaContactByContact(imAddress, null);
        }
        // Fails the test if the contact never appeared within the wait.
        assertNotNull(saved);
        return saved;
    }

    private void action(Meetings.MeetingAction action, String logged) throws Exception
    {
        // Each action must get an empty reply before its effect is awaited.
        assertArrayEquals(new Object[0], mClient.request(WISPAAction.ACTION, action.toByteArray()));
        // Polls for the exact message, up to 50 × 100 ms, about 5 seconds.
        for (int i = 0; i < 50 && !mConferenceLog.contains(logged); i++)
        {
            Thread.sleep(100);
        }
        // On failure the message shows everything logged, to tell a wrong text from no call at
        // all.
        assertTrue(mConferenceLog.contains(logged), mConferenceLog.toString());
    }

    @Test
    public void testActionsAndMotion() throws Exception
    {
        // Email address carried by the start-call and open-chat actions.
        Contacts.EmailAddress email = Contacts.EmailAddress.newBuilder()
            .setAddress("user@example.com").build();
        // Each call pairs one flag or sub-action with the log message it must produce, so a
        // wrongly routed action fails with the messages that were logged.
        action(Meetings.MeetingAction.newBuilder().setScheduleAMeeting(true).build(),
               "Show scheduler");
        action(Meetings.MeetingAction.newBuilder().setViewScheduledMeetings(true).build(),
               "Show scheduled conferences");
        action(Meetings.MeetingAction.newBuilder().setJoinAMeeting(true).build(),
               "Show join conference dialog");
        action(Meetings.MeetingAction.newBuilder().setStartTeamsCall(
                   Meetings.StartTeamsCallAction.newBuilder().setEmail(email)).build(),
               "Start call");
        action(Meetings.MeetingAction.newBuilder().setOpenTeamsChat(
                   Meetings.OpenTeamsChatAction.newBuilder().setEmail(email)).build(),
               "Open chat");
        action(Meetings.MeetingAction.newBuilder().setDownloadTeams(true).build(),
               "Download conference app");
        action(Meetings.MeetingAction.newBuilder().setUseTeamsInBrowser(true).build(),
               "Use in browser");
        action(Meetings.MeetingAction.newBuilder().setFirstTimeUseEducationConfirmed(true).build(),
               "Confirm first time use education");
        action(Meetings.MeetingAction.newBuilder().setDontShowTeamsDownloadAgain(true).build(),
               "Confirm don't show conference app download");
        // The log line includes the chosen tab as true, so it also checks that invite_others
        // arrived.
        action(Meetings.MeetingAction.newBuilder().setCreateMeetingWithOptions(
                   Meetings.CreateWithOptionsAction.newBuilder()
                       .setTabToShow(Meetings.CreateMeetingTabToShow.invite_others)).build(),
               "Create or add, invite others tab: true");
        // That started a meeting; ended here, so that the other test starts with none.
        assertEquals(1, nextList().getMeetingCount());
        // A DELETE with the default meeting, whose uid is empty, is expected to end the meeting
        // just started, so the pushed list holds none.
        assertEquals(0, request(WISPAAction.DELETE, Meetings.Meeting.getDefaultInstance())
            .getMeetingCount());

        // The token travels in the action itself and ends up in the static field
        // PreLoginUtils.currentGraphAPIToken.
        assertArrayEquals(new Object[0], mClient.request(WISPAAction.ACTION,
            Meetings.MeetingAction.newBuilder().setFetchAccessToken("token").build().toByteArray()));
        // Polls the static field for up to 5 seconds, since it is set after the empty reply.
        for (int i = 0; i < 50 && !"token".equals(PreLoginUtils.currentGraphAPIToken); i++)
        {
            Thread.sleep(100);
        }
        assertEquals("token", PreLoginUtils.currentGraphAPIToken);

        // A MOTION raised inside the program must reach this client as a MeetingMotion with
        // fetchAccessToken set.
        ServiceUtils.getService(WISPAActivator.getBundleContext(), WISPAService.class)
            .notify(WISPANamespace.MEETINGS, WISPAAction.MOTION,
                    new WISPAMotion(WISPAMotionType.FETCH_GRAPH_API_ACCESS_TOKEN));
        assertTrue(Meetings.MeetingMotion.parseFrom(mClient.next(WISPAAction.MOTION))
                       .getFetchAccessToken());
    }
}

/*
 * Checks that news the host gives to WISPAService on the events namespace reaches a registered
 * front end as Events protobuf messages. It also checks that the front end's replies, sent as an
 * EventsAction carrying an id taken from a pushed message, run the matching host code. setUp gives
 * each test its own freshly registered client and tearDown closes it. Each test pushes a motion or
 * notion through WISPAActivator's service, reads it with the client's next, compares the fields,
 * and where an action is involved sends the id back and waits for its effect.
 */
package net.java.dalvinix.communicator.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.metaswitch.max.wispa.Events;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.java.dalvinix.communicator.plugin.conference.ConferenceServiceImpl;
import net.java.dalvinix.communicator.plugin.conference.ConferenceEducationType;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorInfo;
import net.java.dalvinix.communicator.plugin.desktoputil.NotificationInfo;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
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
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The events namespace's jobs, from a front end registered on it against the started program,
 * with the host's news given through the WISPAService.
 */
public class TestEventsJobs
{
    /**
     * The current test's client, registered in setUp and closed in tearDown.
     */
    private WISPATestClient mClient;

    @BeforeEach
    public void setUp() throws Exception
    {
        mClient = new WISPATestClient(WISPANamespace.EVENTS);
        assertArrayEquals(new Object[]{"REGISTERED EVENTS"},
                          mClient.request(WISPAAction.REGISTER, new byte[0]));
    }

    @AfterEach
    public void tearDown()
    {
        mClient.close();
    }

    /**
     * @return the next motion pushed, its bytes read as the front end reads them
     */
    private Events.EventsMotion nextMotion() throws Exception
    {
        // Takes the next MOTION push from the client and parses its bytes as an EventsMotion,
        // whose set field (error, update info, and so on) the caller then reads.
        return Events.EventsMotion.parseFrom(mClient.next(WISPAAction.MOTION));
    }

    private byte[] action(int id)
    {
        // Only the action id is set; the ids come from the suppression id of a pushed error or the
        // action id of a pushed notification.
        return Events.EventsAction.newBuilder().setActionId(id).build().toByteArray();
    }

    /**
     * Polls up to 50 times at 100 ms, about five seconds, and returns quietly on timeout, so each
     * caller asserts the condition itself afterwards.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
    }

    @Test
    public void testErrorSuppressedByItsAction() throws Exception
    {
        // A configuration option name that the error carries; its suppression action is expected
        // to set this option to true in the user configuration.
        String option = "net.java.dalvinix.communicator.test.SUPPRESS_ERROR";
        // The ErrorInfo arguments are title, text, suppression option, button text, dismiss action
        // and icon; the assertions below read the first, second and fourth back, plus the dismiss
        // action as its Events enum.
        WISPAActivator.getWISPAService().notify(WISPANamespace.EVENTS, WISPAAction.MOTION,
            new WISPAMotion(WISPAMotionType.ERROR, new ErrorInfo(
                "No network", "Check the cable", option, "OK",
                ErrorDialog.OnDismiss.FORCE_EXIT, ErrorDialog.Icon.ERROR_ICON)));

        Events.Error error = nextMotion().getError();
        assertEquals("No network", error.getTitle());
        assertEquals("Check the cable", error.getText());
        assertEquals("OK", error.getButtonText());
        assertEquals(Events.OnDismiss.FORCE_EXIT, error.getDismissAction());

        // Sending the error's suppression id is acked with no payload; the option is set
        // afterwards, which is why the configuration is polled.
        assertArrayEquals(new Object[0],
                          mClient.request(WISPAAction.ACTION, action(error.getSuppressionActionId())));
        // The same ConfigurationService the program uses, fetched from the bundle context, so the
        // test reads the value the action wrote.
        ConfigurationService config = ServiceUtils.getService(WISPAActivator.getBundleContext(),
                                                              ConfigurationService.class);
        waitFor(() -> config.user().getBoolean(option, false));
        assertTrue(config.user().getBoolean(option, false));
    }

    @Test
    public void testNotificationActionRunsAndUnknownIdDoesNothing() throws Exception
    {
        // Counts runs of the notification's action, so both "it ran" and "it ran only once" can be
        // checked.
        AtomicInteger runs = new AtomicInteger();
        // The NotificationInfo's third argument is the action the front end can trigger; here it
        // just bumps the counter.
        WISPAActivator.getWISPAService().notify(WISPANamespace.EVENTS, WISPAAction.NOTION,
            new WISPANotion(WISPANotionType.NOTIFICATION,
                            new NotificationInfo("Update ready", "Restart to update", runs::incrementAndGet)));

        Events.Notification notification =
            Events.EventsNotion.parseFrom(mClient.next(WISPAAction.NOTION))
                .getNotification();
        assertEquals("Update ready", notification.getTitle());
        assertEquals("Restart to update", notification.getText());

        assertArrayEquals(new Object[0],
                          mClient.request(WISPAAction.ACTION, action(notification.getActionId())));
        waitFor(() -> runs.get() > 0);
        // Exactly one run, not just at least one, after the wait.
        assertEquals(1, runs.get());

        // One past the real id is an id the host never handed out; it is still acked with an empty
        // reply.
        assertArrayEquals(new Object[0],
                          mClient.request(WISPAAction.ACTION, action(notification.getActionId() + 1)));
        // An unknown id has no visible effect to wait for, so a fixed half-second pause gives a
        // stray run time to happen before the count is checked again.
        Thread.sleep(500);
        assertEquals(1, runs.get());
    }

    @Test
    public void testUpdateAndEducationMotions() throws Exception
    {
        // The UpdateInfo arguments (current version, latest version, state) are expected to map
        // one to one onto the Events message fields.
        WISPAActivator.getWISPAService().notify(WISPANamespace.EVENTS, WISPAAction.MOTION,
            new WISPAMotion(WISPAMotionType.UPDATE_INFO,
                            new UpdateInfo("3.10.00", "3.11.02", UpdateState.UPDATE_FORCED)));
        assertEquals(Events.UpdateInfo.newBuilder().setCurrentVersion("3.10.00")
                         .setLatestVersion("3.11.02").setUpdateState(Events.UpdateState.UPDATE_FORCED).build(),
                     nextMotion().getUpdateInfo());

        // Sizes go in as longs and come out as size and transferredSize; the download and update
        // states map to Events enums of the same names.
        WISPAActivator.getWISPAService().notify(WISPANamespace.EVENTS, WISPAAction.MOTION,
            new WISPAMotion(WISPAMotionType.UPDATE_PROGRESS_INFO, new UpdateProgressInformation(
                52000000L, 1300000L, UpdateDownloadState.UPDATE_DOWNLOAD_FAILED, UpdateState.UPDATE_OPTIONAL)));
        assertEquals(Events.UpdateProgressInfo.newBuilder().setSize(52000000).setTransferredSize(1300000)
                         .setUpdateDownloadState(Events.UpdateDownloadState.UPDATE_DOWNLOAD_FAILED)
                         .setUpdateState(Events.UpdateState.UPDATE_OPTIONAL).build(),
                     nextMotion().getUpdateProgressInfo());

        // The host's DOWNLOAD_APP education type is expected to reach the front end as
        // DOWNLOAD_TEAMS.
        WISPAActivator.getWISPAService().notify(WISPANamespace.EVENTS, WISPAAction.MOTION,
            new WISPAMotion(WISPAMotionType.CONFERENCING_EDUCATION, ConferenceEducationType.DOWNLOAD_APP));
        assertEquals(Events.TeamsEducationType.DOWNLOAD_TEAMS, nextMotion().getTeamsEducation().getType());
    }

    @Test
    public void testMeetingInviteFailures() throws Exception
    {
        // Cast to the implementation because inviteRejected and inviteFailed are called on it
        // directly.
        ConferenceServiceImpl conference = (ConferenceServiceImpl) ServiceUtils.getService(
            WISPAActivator.getBundleContext(), ConferenceService.class);
        conference.inviteRejected("alice@example.com");
        conference.inviteFailed("bob@example.com");

        // Keyed by cause, so the check holds whichever order the two motions arrive in.
        Map<Events.FailureCause, String> failures = new HashMap<>();
        for (int i = 0; i < 2; i++)
        {
            Events.MeetingFailure failure = nextMotion().getMeetingFailure();
            failures.put(failure.getCause(), failure.getOtherParty().getValue());
        }
        assertEquals(Map.of(Events.FailureCause.REJECTION, "alice@example.com",
                            Events.FailureCause.INVITE_FAILURE, "bob@example.com"),
                     failures);
    }
}

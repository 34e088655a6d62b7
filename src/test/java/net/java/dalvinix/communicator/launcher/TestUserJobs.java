package net.java.dalvinix.communicator.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.metaswitch.max.wispa.Presence;
import com.metaswitch.max.wispa.UserOuterClass;
import com.metaswitch.max.wispa.UserOuterClass.User;

import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;

import org.junit.jupiter.api.Test;

/**
 * The user namespace's jobs, from a socket.io client against the started program.
 */
public class TestUserJobs
{
    private WISPATestClient mClient;

    /**
     * Sends the presence update and waits for the pushed user in that state; a change made in
     * steps may push the steps first.
     */
    private User update(Presence.UpdateableStatus.Builder status, Presence.PresenceState state)
        throws Exception
    {
        // The ack carries no arguments. The updated user arrives separately, as a DATA push.
        assertArrayEquals(new Object[0], mClient.request(WISPAAction.UPDATE,
            UserOuterClass.UpdateableUser.newBuilder().setPresence(status).build().toByteArray()));
        // Pushes in any other state are read and dropped. If no DATA push comes within ten
        // seconds, next throws and the test fails.
        while (true)
        {
            User user = User.parseFrom(mClient.next(WISPAAction.DATA));
            if (user.getPresence().getState() == state)
            {
                return user;
            }
        }
    }

    @Test
    public void testUserJobs() throws Exception
    {
        mClient = new WISPATestClient(WISPANamespace.USER);
        // Registering comes before GET, and the ack must be exactly this one string.
        assertArrayEquals(new Object[]{"REGISTERED USER"},
                          mClient.request(WISPAAction.REGISTER, new byte[0]));

        // GET pushes the user: online, with no custom status.
        assertArrayEquals(new Object[0], mClient.request(WISPAAction.GET, new byte[0]));
        User user = User.parseFrom(mClient.next(WISPAAction.DATA));
        assertEquals(Presence.PresenceState.ONLINE, user.getPresence().getState());
        assertEquals("", user.getPresence().getCustomStatus());
        assertEquals(UserOuterClass.CallManagerState.CM_AVAILABLE_FOR_CALLS, user.getCallManagerState());

        // Do not disturb reaches the call manager state too.
        user = update(Presence.UpdateableStatus.newBuilder()
            .setState(Presence.PresenceState.DO_NOT_DISTURB), Presence.PresenceState.DO_NOT_DISTURB);
        assertEquals(UserOuterClass.CallManagerState.CM_DO_NOT_DISTURB, user.getCallManagerState());

        // A custom status alone leaves the state as it was.
        user = update(Presence.UpdateableStatus.newBuilder().setCustomStatus("Back at 3"),
                      Presence.PresenceState.DO_NOT_DISTURB);
        assertEquals("Back at 3", user.getPresence().getCustomStatus());

        // Leaving do not disturb puts the call manager back to available, and the custom status
        // set earlier is kept.
        user = update(Presence.UpdateableStatus.newBuilder().setState(Presence.PresenceState.BUSY),
                      Presence.PresenceState.BUSY);
        assertEquals(UserOuterClass.CallManagerState.CM_AVAILABLE_FOR_CALLS, user.getCallManagerState());
        assertEquals("Back at 3", user.getPresence().getCustomStatus());
        // This returns presence to ONLINE, the state GET saw at the start. The program is started
        // only once per run, so later tests begin from that state.
        update(Presence.UpdateableStatus.newBuilder().setState(Presence.PresenceState.ONLINE),
               Presence.PresenceState.ONLINE);
        mClient.close();
    }
}

package net.java.dalvinix.communicator.plugin.wispa.util;

import com.metaswitch.max.wispa.Presence;

import java.util.Map;

import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusEnum;

/**
 * Converts the host's presence statuses to WISPA presence states.
 */
public class PresenceConverter
{
    /**
     * The state of each presence status number. An _LSM state is one below its plain state.
     */
    private static final Map<Integer, Presence.PresenceState> STATES = Map.ofEntries(
        Map.entry(0, Presence.PresenceState.OFFLINE_LSM),
        Map.entry(1, Presence.PresenceState.OFFLINE),
        Map.entry(2, Presence.PresenceState.UNKNOWN),
        Map.entry(28, Presence.PresenceState.DO_NOT_DISTURB_LSM),
        Map.entry(29, Presence.PresenceState.DO_NOT_DISTURB),
        Map.entry(31, Presence.PresenceState.BUSY),
        Map.entry(32, Presence.PresenceState.IN_A_CALL_LSM),
        Map.entry(33, Presence.PresenceState.IN_A_CALL),
        Map.entry(35, Presence.PresenceState.IN_A_MEETING),
        Map.entry(37, Presence.PresenceState.AWAY),
        Map.entry(40, Presence.PresenceState.AWAY),
        Map.entry(46, Presence.PresenceState.AVAILABLE_FOR_CALLS_LSM),
        Map.entry(47, Presence.PresenceState.AVAILABLE_FOR_CALLS),
        Map.entry(65, Presence.PresenceState.ONLINE),
        Map.entry(85, Presence.PresenceState.ONLINE));

    /**
     * @param status the number of a presence status
     * @return its state, or UNRECOGNIZED for a number that is no known status
     */
    public static Presence.PresenceState convertToProtobuf(int status)
    {
        // Only exact keys match, so a number between listed ones, such as 30 or 36, gives
        // UNRECOGNIZED. Several numbers share one state: 37 and 40 both give AWAY, and 65 and 85
        // both give ONLINE. Map.ofEntries rejects a repeated key when the class loads, so each
        // number may be listed only once.
        return STATES.getOrDefault(status, Presence.PresenceState.UNRECOGNIZED);
    }

    /**
     * @param status the user's global status
     * @return its state, or UNRECOGNIZED for a status with no state
     */
    public static Presence.PresenceState convertFromGlobalStatusEnum(GlobalStatusEnum status)
    {
        // A null status matches no branch and gives UNRECOGNIZED rather than throwing. No global
        // status yields an _LSM state or AVAILABLE_FOR_CALLS, and ON_THE_PHONE becomes IN_A_CALL.
        if (status == GlobalStatusEnum.ONLINE)
        {
            return Presence.PresenceState.ONLINE;
        }
        else if (status == GlobalStatusEnum.AWAY)
        {
            return Presence.PresenceState.AWAY;
        }
        else if (status == GlobalStatusEnum.BUSY)
        {
            return Presence.PresenceState.BUSY;
        }
        else if (status == GlobalStatusEnum.DO_NOT_DISTURB)
        {
            return Presence.PresenceState.DO_NOT_DISTURB;
        }
        else if (status == GlobalStatusEnum.IN_A_MEETING)
        {
            return Presence.PresenceState.IN_A_MEETING;
        }
        else if (status == GlobalStatusEnum.ON_THE_PHONE)
        {
            return Presence.PresenceState.IN_A_CALL;
        }
        else if (status == GlobalStatusEnum.OFFLINE)
        {
            return Presence.PresenceState.OFFLINE;
        }
        else if (status == GlobalStatusEnum.UNKNOWN)
        {
            return Presence.PresenceState.UNKNOWN;
        }
        return Presence.PresenceState.UNRECOGNIZED;
    }
}

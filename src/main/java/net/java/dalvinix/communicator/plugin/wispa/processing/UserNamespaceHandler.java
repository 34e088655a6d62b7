/*
 * Serves the USER namespace: it pushes the user's presence and call manager state as User DATA
 * events, and applies GET and UPDATE requests from the front end. Everything depends on the global
 * status service, which arrives through a ServiceUtils callback. Until it arrives canRunActions is
 * false, so actions handed to ensureActionRuns wait, and the callback releases them with
 * processQueuedActions. An UPDATE changes the global status service and the call manager but does
 * not itself push the user. The push comes from onStatusChanged once the service reports the
 * change, and a GET pushes the user the same way.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Presence;
import com.metaswitch.max.wispa.SettingsOuterClass;
import com.metaswitch.max.wispa.UserOuterClass;

import net.java.dalvinix.communicator.plugin.callmanager.CallManagerStatesEnum;
import net.java.dalvinix.communicator.plugin.callmanager.bcm.BCMDataHandler;
import net.java.dalvinix.communicator.plugin.callmanager.ecm.ECMDataHandler;
import net.java.dalvinix.communicator.plugin.callmanager.ecm.SimpleICM;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.MessageHelper;
import net.java.dalvinix.communicator.plugin.wispa.util.PresenceConverter;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusChangeListener;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

/**
 * Class for handling messages sent in the user namespace: the user's own presence, and the state
 * of their call manager.
 */
public class UserNamespaceHandler extends NamespaceHandler implements GlobalStatusChangeListener
{
    private static final Logger sLog = Logger.getLogger(UserNamespaceHandler.class);

    // Namespace our events are sent in
    private static final WISPANamespace NAMESPACE = WISPANamespace.USER;

    /**
     * Null until the service callback runs, and set only there. canRunActions reads it, and so do
     * the process threads that use the service.
     */
    private GlobalStatusService mGlobalStatusService;

    public UserNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector);

        // Wait for the global status service, and listen for its changes once it is there.
        ServiceUtils.getService(WISPAActivator.getBundleContext(),
                                GlobalStatusService.class,
                                new ServiceUtils.ServiceCallback<GlobalStatusService>()
        {
            @Override
            public void onServiceRegistered(GlobalStatusService service)
            {
                // Set before the listener is added and before the queue is released, so
                // canRunActions is already true when the queued actions run.
                mGlobalStatusService = service;
                // From here on, every change to the global status leads to onStatusChanged and a
                // push of the user.
                service.addStatusChangeListener(UserNamespaceHandler.this);
                // Releases any GET or UPDATE that came in before the service existed.
                processQueuedActions();
            }
        });
    }

    @Override
    protected boolean canRunActions()
    {
        // The only readiness condition for this handler: all of its actions use
        // mGlobalStatusService.
        return mGlobalStatusService != null;
    }

    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    @Override
    public void addWispaEventListeners()
    {
        // Keeps the listeners the base class adds, on top of the two added here.
        super.addWispaEventListeners();
        // GET and UPDATE are the only inbound actions handled here; removeListeners must remove
        // the same pair.
        mConnector.addEventListener(NAMESPACE, WISPAAction.GET, this::handleGet);
        mConnector.addEventListener(NAMESPACE, WISPAAction.UPDATE, this::handleUpdate);
        sLog.debug("Event listeners added");
    }

    @Override
    public void removeListeners()
    {
        // Mirrors addWispaEventListeners, base listeners included.
        super.removeListeners();
        mConnector.removeEventListener(NAMESPACE, WISPAAction.GET);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.UPDATE);
        sLog.debug("Event listeners removed");
    }

    /**
     * Acks with no data, then pushes the user as a DATA event.
     */
    public void handleGet(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.entry();
        // Argument 1 holds the correlator, which is only logged; argument 0 holds the data, which
        // UPDATE uses.
        sLog.wispa("Handle get user in message, correlator: " + args.get(1));
        // The ack carries no user; the user follows separately as a DATA event, possibly after the
        // global status service arrives.
        ackSender.sendAckData();
        // Sending reads mGlobalStatusService, so it goes through ensureActionRuns and not inline.
        ensureActionRuns("processUserGet", new WISPAProcessThread(this::sendUser));
        sLog.exit();
    }

    /**
     * Applies what the update sets of the user's presence: the custom status only if it is set,
     * the state only if it is set. The new user is pushed when the global status service reports
     * the change.
     */
    public void handleUpdate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.entry();
        sLog.wispa("Handle update user in message, correlator: " + args.get(1));
        // The ack is sent before the data is parsed, so the front end gets it even when the update
        // turns out to be unreadable.
        ackSender.sendAckData();

        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            UserOuterClass.UpdateableUser user;
            try
            {
                // Argument 0 is a byte array wrapped by MessageHelper; only the unwrapped bytes
                // are a protobuf UpdateableUser.
                user = UserOuterClass.UpdateableUser.parseFrom(
                    MessageHelper.unwrapData((byte[]) args.get(0)));
            }
            catch (InvalidProtocolBufferException e)
            {
                // Unreadable data changes nothing; only the log shows it, as the ack has already
                // gone.
                sLog.error("Error parsing update user data: " + e);
                return;
            }

            Presence.UpdateableStatus status = user.getPresence();
            // Both parts are optional and applied independently. For example, an update with state
            // BUSY and no custom status leaves the current custom status as it is.
            if (status.hasCustomStatus())
            {
                sLog.info("Update custom status");
                mGlobalStatusService.setCustomStatus(status.getCustomStatus());
            }
            if (status.hasState())
            {
                updateState(status.getState());
            }
        });

        // Runs through ensureActionRuns because both the custom status and the state go through
        // mGlobalStatusService.
        ensureActionRuns("processUserUpdate", processThread);
        sLog.exit();
    }

    /**
     * Sets the state on the global status service and, by the call manager type the settings
     * handler has from the class of service, the call manager's top level.
     */
    private void updateState(Presence.PresenceState state)
    {
        sLog.info("Update presence state to ", state);
        // Worked out before the switch because the call manager step below uses it for every
        // accepted state.
        boolean dnd = state == Presence.PresenceState.DO_NOT_DISTURB;
        switch (state)
        {
            // These three states clear do not disturb and set the busy and in-meeting flags from
            // the state. For example, BUSY gives do not disturb false, busy true and in meeting
            // false.
            case ONLINE:
            case BUSY:
            case IN_A_MEETING:
                mGlobalStatusService.setDoNotDisturbEnabled(false);
                mGlobalStatusService.setBusy(state == Presence.PresenceState.BUSY);
                mGlobalStatusService.setInMeeting(state == Presence.PresenceState.IN_A_MEETING);
                break;
            case DO_NOT_DISTURB:
                // Only the do not disturb flag is set; the busy and in-meeting flags keep their
                // current values.
                mGlobalStatusService.setDoNotDisturbEnabled(true);
                break;
            default:
                sLog.warn("The user cannot set the state ", state);
                // Any other state changes neither the global status nor the call manager.
                return;
        }

        // The SETTINGS handler on the connector is cast to SettingsNamespaceHandler to get the
        // call manager type.
        SettingsOuterClass.CallManagerType callManagerType =
            ((SettingsNamespaceHandler) mConnector.getHandler(WISPANamespace.SETTINGS))
                .getCallManagerType();
        switch (callManagerType)
        {
            // Both BCM types go to the same BCM handler. For example, DO_NOT_DISTURB sets the DND
            // top level, and ONLINE, BUSY and IN_A_MEETING all set DEFAULT.
            case BCM:
            case BCM_DND:
                BCMDataHandler.getInstance(null).setCallManagerTopLevel(
                    dnd ? CallManagerStatesEnum.DND : CallManagerStatesEnum.DEFAULT);
                break;
            // ECM uses its own profile enum with the same DND or DEFAULT choice.
            case ECM:
                ECMDataHandler.getInstance(null).setCallManagerTopLevel(
                    dnd ? SimpleICM.SimpleICMProfile.DND : SimpleICM.SimpleICMProfile.DEFAULT);
                break;
            default:
                // Any other type has no call manager here; the global status change above still
                // stands.
                sLog.debug("No call manager to update: ", callManagerType);
        }
    }

    /**
     * The global status has changed: push the user.
     */
    @Override
    public void onStatusChanged()
    {
        sLog.debug("Global status changed");
        // Every status change is pushed, including those caused by handleUpdate, which is how an
        // update reaches the front end.
        ensureActionRuns("notifyUserStatus", new WISPAProcessThread(this::sendUser));
    }

    private void sendUser()
    {
        // The global status is converted to a protobuf state, and UNRECOGNIZED is then replaced by
        // UNKNOWN, because protobuf does not let UNRECOGNIZED be set on a message.
        Presence.PresenceState state =
            PresenceConverter.convertFromGlobalStatusEnum(mGlobalStatusService.getGlobalStatus());
        // A null custom status is sent as an empty string, because protobuf string setters do not
        // take null.
        String customStatus = mGlobalStatusService.getCustomStatus();
        // The call manager state comes from isDoNotDisturb, not from the presence state, so both
        // are read from the service in this one pass.
        UserOuterClass.User user = UserOuterClass.User.newBuilder()
            .setPresence(Presence.Status.newBuilder()
                .setState(state == Presence.PresenceState.UNRECOGNIZED ?
                    Presence.PresenceState.UNKNOWN : state)
                .setCustomStatus(customStatus == null ? "" : customStatus))
            .setCallManagerState(mGlobalStatusService.isDoNotDisturb() ?
                UserOuterClass.CallManagerState.CM_DO_NOT_DISTURB :
                UserOuterClass.CallManagerState.CM_AVAILABLE_FOR_CALLS)
            .build();
        sendEvent(WISPAAction.DATA, user);
    }

    /**
     * Only DATA events are sent from this namespace; the custom status is left out of the log.
     */
    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
        // The log names the state and the call manager state and omits the custom status.
        if (event == WISPAAction.DATA)
        {
            UserOuterClass.User user = (UserOuterClass.User) data;
            sLog.wispa("Sending user with state ", user.getPresence().getState(),
                       " and call manager state ", user.getCallManagerState());
        }
        else
        {
            // Only DATA is sent here, so any other action is logged as an error and nothing more.
            sLog.error("Unknown user wispa action: " + event);
        }
    }
}

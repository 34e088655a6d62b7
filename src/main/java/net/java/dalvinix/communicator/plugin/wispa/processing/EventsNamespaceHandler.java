/*
 * Carries the events namespace of the WISPA connection in both directions. Outgoing, it turns
 * internal motions and notions (errors, notifications, education prompts, update status, meeting
 * failures) into protobuf messages and sends them. Incoming, it runs actions that the other side
 * requests by numeric ID. Errors and notifications that carry a suppression option or an action
 * register a Runnable under a random ID in a bounded map, and the ID goes out in the message. A
 * later ACTION message is parsed on a process thread and the matching Runnable runs. The
 * configuration and conference services arrive asynchronously and are held in static fields, so
 * every instance shares them, and actions are gated until the configuration service is set.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import static java.util.Map.entry;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Events;
import com.metaswitch.max.wispa.Events.EventsAction;
import com.metaswitch.max.wispa.Events.EventsMotion;
import com.metaswitch.max.wispa.Events.EventsNotion;
import com.metaswitch.max.wispa.Events.FailureCause;
import com.metaswitch.max.wispa.Events.MeetingFailure;
import com.metaswitch.max.wispa.Events.TeamsEducation;
import com.metaswitch.max.wispa.Messaging.ChatAddress;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import net.java.dalvinix.communicator.plugin.conference.ConferenceEducationType;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorInfo;
import net.java.dalvinix.communicator.plugin.desktoputil.NotificationInfo;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.MessageHelper;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.update.UpdateInfo;
import net.java.dalvinix.communicator.service.update.UpdateProgressInformation;
import net.java.dalvinix.communicator.service.update.UpdateState;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPANotion;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.CustomAnnotations.NotNull;
import org.jitsi.util.Hasher;

public class EventsNamespaceHandler extends NamespaceHandler implements ConferenceService.ConferenceFailureListener {
    static final Logger sLog = Logger.getLogger(EventsNamespaceHandler.class);

    private static final WISPANamespace NAMESPACE = WISPANamespace.EVENTS;
    /**
     * Both stay null until the service callback in the constructor fires, which is why
     * canRunActions and removeListeners test sConfigurationService before using it.
     */
    private static ConfigurationService sConfigurationService;
    private static ConferenceService sConferenceService;

    private static final String IS_LICENCE_PROVISIONED = "net.java.dalvinix.communicator.plugin.conference.IS_LICENCE_PROVISIONED";
    private static final String CONFERENCING_ENABLED = "provisioning.cos.CONFERENCING_ENABLED";

    /**
     * Source of action IDs. Any int, negative included, can be drawn, and a repeated value
     * replaces the earlier Runnable stored under that key.
     */
    private Random random = new Random();
    /**
     * Maps each action ID sent to the client to the Runnable it triggers. Entries are never
     * removed on use, so an ID can be run more than once until it is evicted.
     */
    private Map<Integer, Runnable> runnableKeys;

    /**
     * Held in fields so that the same listener objects passed to addPropertyChangeListener can
     * later be passed to removePropertyChangeListener, since each evaluation of a method reference
     * may yield a new object.
     */
    private final PropertyChangeListener mLicenceStatusListener = this::onLicenceStatusChange;
    private final PropertyChangeListener mConferenceSetupListener = this::onConferenceSetupChange;

    // Keeps only the most recently added actions, dropping the oldest.
    private class RunnableKeysMap extends LinkedHashMap<Integer, Runnable>
    {
        private static final long serialVersionUID = 1L;
        /**
         * Cap on stored actions; beyond it the oldest registration is evicted.
         */
        private static final int MAX_ENTRIES = 200;

        /**
         * LinkedHashMap calls this after every put, and returning true evicts the eldest entry in
         * insertion order. For example, the 201st registration pushes the size to 201, so the
         * first ID is dropped, and a later request for it only logs a no-match warning.
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Runnable> eldest) {
            return size() > MAX_ENTRIES;
        }
    }

    public EventsNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector);
        runnableKeys = new RunnableKeysMap();
        
        // Fires once both ConferenceService and ConfigurationService are registered, possibly well
        // after construction.
        ServiceUtils.MultiServiceCallback listener = new ServiceUtils.MultiServiceCallback() {
            @Override
            public void onServicesRegistered() {
                sLog.info("Got all services");
                sConfigurationService = WISPAActivator.getConfigurationService();
                sConferenceService = WISPAActivator.getConferenceService();

                // Runs only after both service fields are assigned, because canRunActions reads
                // sConfigurationService and the conference listener methods read
                // sConferenceService.
                processQueuedActions();
                addConferenceListeners();
                // A change to the licence flag or the conferencing setting can swap the conference
                // service instance, so both properties trigger refreshConferenceService.
                sConfigurationService.user().addPropertyChangeListener(IS_LICENCE_PROVISIONED, mLicenceStatusListener);
                sConfigurationService.user().addPropertyChangeListener(CONFERENCING_ENABLED, mConferenceSetupListener);
            }
        };
        
        ServiceUtils.getServices(
            WISPAActivator.getBundleContext(),
            new Class<?>[] {
                ConferenceService.class,
                ConfigurationService.class
            },
            listener);
    }

    @Override
    public void removeListeners() {
        super.removeListeners();
        // Detaches the ACTION, conference and property listeners so a removed handler stops
        // reacting.
        mConnector.removeEventListener(NAMESPACE, WISPAAction.ACTION);

        removeConferenceListeners();
        // The services may never have registered, in which case no property listeners were added.
        if (sConfigurationService != null)
        {
            sConfigurationService.user().removePropertyChangeListener(IS_LICENCE_PROVISIONED, mLicenceStatusListener);
            sConfigurationService.user().removePropertyChangeListener(CONFERENCING_ENABLED, mConferenceSetupListener);
        }
    }

    @Override
    public void addWispaEventListeners() {
        super.addWispaEventListeners();
        // Routes every incoming ACTION on this namespace to handleAction.
        mConnector.addEventListener(NAMESPACE,
                                    WISPAAction.ACTION,
                                    (client, args, ackSender) ->
                                    EventsNamespaceHandler.this.handleAction(args, ackSender));
    }

    /**
     * Argument 0 holds the wrapped protobuf bytes of an EventsAction, and argument 1 is a
     * correlator used only for logging. The ack goes out before any parsing, so the sender is
     * acknowledged even when the data later fails to parse. Parsing and execution happen on a
     * WISPAProcessThread rather than on the event thread.
     */
    private void handleAction(MultiTypeArgs args, AckRequest ackSender) {
        sLog.wispa("Handle events action in message, correlator: " + args.get(1));

        ackSender.sendAckData();

        WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            EventsAction action;

            try {
                action = EventsAction.parseFrom(MessageHelper.unwrapData((byte[])args.get(0)));
            } catch (InvalidProtocolBufferException e) {
                // Malformed data is dropped after logging, and no action runs.
                sLog.error("Error parsing messaging action data: " + e);
                return;
            }

            executeAction(action);
        });

        // Passed to the base class under the name processEventsAction instead of straight to the
        // threading service.
        ensureActionRuns("processEventsAction", processThread);
    }

    /**
     * Runs on the process thread. An ID that was never issued, or was evicted by RunnableKeysMap,
     * only produces a warning.
     */
    private void executeAction(EventsAction action) {
        int id = action.getActionId();
        sLog.debug(String.format("Got action ID %d", id));

        Runnable runnable = runnableKeys.get(id);
        if (runnable == null) {
            sLog.warn(String.format("Request to run action, but no match for ID %d", id));
        } else {
            runnable.run();
        }
    }
    /**
     * Converts the update service's state to the protobuf enum one to one; any value outside the
     * five listed maps to UNRECOGNIZED.
     */
    private Events.UpdateState getUpdateState(UpdateState updateState) {
        switch(updateState) {
            case UP_TO_DATE:
                return Events.UpdateState.UP_TO_DATE;
            case UPDATE_OPTIONAL:
                return Events.UpdateState.UPDATE_OPTIONAL;
            case UPDATE_FORCED:
                return Events.UpdateState.UPDATE_FORCED;
            case ERROR_FORCED:
                return Events.UpdateState.ERROR_FORCED;
            case ERROR_OPTIONAL:
                return Events.UpdateState.ERROR_OPTIONAL;
            default:
                return Events.UpdateState.UNRECOGNIZED;
            }
    }

    /**
     * Same one-to-one translation for the download state, with UNRECOGNIZED as the fallback.
     */
    private Events.UpdateDownloadState getUpdateDownloadState(UpdateProgressInformation updateProgressInfo) {
        switch(updateProgressInfo.getUpdateDownloadState()) {
            case UPDATE_DOWNLOAD_CANCELLED:
                return Events.UpdateDownloadState.UPDATE_DOWNLOAD_CANCELLED;
            case UPDATE_DOWNLOAD_FAILED:
                return Events.UpdateDownloadState.UPDATE_DOWNLOAD_FAILED;
            case UPDATE_DOWNLOAD_IN_PROGRESS:
                return Events.UpdateDownloadState.UPDATE_DOWNLOAD_IN_PROGRESS;
            case UPDATE_VERIFICATION_FAILED:
                return Events.UpdateDownloadState.UPDATE_VERIFICATION_FAILED;
            default:
                return Events.UpdateDownloadState.UNRECOGNIZED;
            }
    }


    /**
     * Sets exactly one field of the EventsMotion, chosen by the motion type, and casts the payload
     * to the class that type implies, so the caller must pair them correctly. An unhandled type is
     * logged and nothing is sent.
     */
    public void notifyEventsMotion(WISPAMotion wispaMotion) {
        EventsMotion.Builder eventsBuilder = EventsMotion.newBuilder();

        switch (wispaMotion.getType()) {
            case ERROR: {
                            ErrorInfo error = (ErrorInfo)wispaMotion.getData();
                            eventsBuilder.setError(buildError(error));
                        }
                        break;
            case CONFERENCING_EDUCATION: {
                            // The internal education type is translated through
                            // teamsEducationTypeDictionary, where the SSO_LOGIN_* and DOWNLOAD_APP
                            // entries map to differently named protobuf values.
                            Events.TeamsEducationType teamsEducationType = teamsEducationTypeDictionary.get((ConferenceEducationType)wispaMotion.getData()); 
                            Events.TeamsEducation teamsEducation = TeamsEducation.newBuilder().setType(teamsEducationType).build();
                            eventsBuilder.setTeamsEducation(teamsEducation);
                        }
                        break;
            case UPDATE_INFO: {
                            UpdateInfo updateInfo = (UpdateInfo)wispaMotion.getData();
                            Events.UpdateInfo updateInfoProtobuf = Events.UpdateInfo.newBuilder()
                                                                                      .setCurrentVersion(updateInfo.getCurrentVersion())
                                                                                      .setLatestVersion(updateInfo.getLatestVersion())
                                                                                      .setUpdateState(getUpdateState(updateInfo.getUpdateState()))
                                                                                      .build();
                            eventsBuilder.setUpdateInfo(updateInfoProtobuf);

                        }
                        break;

            case UPDATE_PROGRESS_INFO: {
                            UpdateProgressInformation updateProgressInfo = (UpdateProgressInformation)wispaMotion.getData();
                            // Sizes are narrowed from long to int, so a size above
                            // Integer.MAX_VALUE wraps. For example, 3,000,000,000 bytes becomes
                            // -1,294,967,296.
                            Events.UpdateProgressInfo updateProgressInfoProtobuf = Events.UpdateProgressInfo.newBuilder()
                                                                                                                   .setSize((int)updateProgressInfo.getSize())
                                                                                                                   .setTransferredSize((int)updateProgressInfo.getTransferredSize())
                                                                                                                   .setUpdateDownloadState(getUpdateDownloadState(updateProgressInfo))
                                                                                                                   .setUpdateState(getUpdateState(updateProgressInfo.getUpdateState()))
                                                                                                                   .build();
                            eventsBuilder.setUpdateProgressInfo(updateProgressInfoProtobuf);
                        }
                        break;

            default:
                        sLog.error("Unknown events wispa motion: " + wispaMotion.getType());
                        return;
        }


        EventsMotion events = eventsBuilder.build();

        sLog.debug("Send an events motion");
        sendEvent(WISPAAction.MOTION, events);
    }

    /**
     * Mirrors notifyEventsMotion for notions, which carry either an error or a notification. Any
     * other type is logged and not sent.
     */
    public void notifyEventsNotion(WISPANotion wispaNotion) {
        EventsNotion.Builder eventsBuilder = EventsNotion.newBuilder();

        switch (wispaNotion.getType()) {
            case ERROR: {
                            ErrorInfo error = (ErrorInfo)wispaNotion.getData();
                            eventsBuilder.setError(buildError(error));
                        }
                        break;
            case NOTIFICATION: {
                            NotificationInfo notification = (NotificationInfo)wispaNotion.getData();
                            eventsBuilder.setNotification(buildNotification(notification));
                        }
                        break;
            default:
                        sLog.error("Unknown events wispa notion: " + wispaNotion.getType());
                        return;
        }

        EventsNotion events = eventsBuilder.build();

        sLog.debug("Send an events notion");
        sendEvent(WISPAAction.NOTION, events);
    }

    /**
     * Copies only the fields that are non-null, since generated protobuf setters reject null. A
     * config option is not sent as text. Instead it is registered as a suppression action, and
     * only its ID goes out, so the client can later ask for it to be run.
     */
    private Events.Error buildError(ErrorInfo data) {
        Events.Error.Builder error = Events.Error.newBuilder();

        if (data.getTitle() != null) {
            error.setTitle(data.getTitle());
        }
        if (data.getMessage() != null) {
            error.setText(data.getMessage());
        }
        if (data.getButtonText() != null) {
            error.setButtonText(data.getButtonText());
        }
        if (data.getDismissAction() != null) {
            error.setDismissAction(getDismissAction(data));
        }
        if (data.getIcon() != null) {
            error.setIcon(getIcon(data));
        }
        if (data.getConfigOption()!= null) {
            Integer suppressionKey = addSuppressAction(data.getConfigOption());
            error.setSuppressionActionId(suppressionKey);
        }

        return error.build();
    }

    /**
     * Unlike buildError, title and text are set unconditionally. An attached action is registered
     * in runnableKeys, and its ID is sent for the client to trigger.
     */
    private Events.Notification buildNotification(NotificationInfo data) {
        Events.Notification.Builder notif = Events.Notification.newBuilder();

        notif.setTitle(data.getTitle());
        notif.setText(data.getMessage());
        
        if (data.getAction() != null) {
            Integer actionId = addEventAction(data.getAction());
            notif.setActionId(actionId);
        }
        return notif.build();
    }

    /**
     * Only FORCE_EXIT and FORCE_LOGOUT_RESTART carry over; every other dismiss action becomes
     * DO_NOTHING.
     */
    private Events.OnDismiss getDismissAction(ErrorInfo errorInfo) {
        switch (errorInfo.getDismissAction()) {
            case FORCE_EXIT:
                        return Events.OnDismiss.FORCE_EXIT;
            case FORCE_LOGOUT_RESTART:
                        return Events.OnDismiss.FORCE_LOGOUT_RESTART;
            default:
                        return Events.OnDismiss.DO_NOTHING;
        }
    }

    /**
     * Any icon other than SUCCESS_ICON is reported as ERROR_ICON.
     */
    private Events.Icon getIcon(ErrorInfo errorInfo) {
        switch (errorInfo.getIcon()) {
            case SUCCESS_ICON:
                        return Events.Icon.SUCCESS_ICON;
            default:
                        return Events.Icon.ERROR_ICON;
        }
    }

    /**
     * Conference failure callback. It builds a MeetingFailure with cause REJECTION for the given
     * chat address and sends it as a motion from a submitted process thread, calling the connector
     * directly instead of going through notifyEventsMotion.
     */
    public void onInviteRejection(String chatAddress) {
        sLog.entry();

        WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            sLog.debug("Meeting invite rejected");
            ChatAddress otherParty = ChatAddress.newBuilder().setValue(chatAddress).build();
            Events.MeetingFailure meetingFailure = MeetingFailure.newBuilder().setCause(FailureCause.REJECTION)
                                                                              .setOtherParty(otherParty)
                                                                              .build();
    
            EventsMotion events = EventsMotion.newBuilder().setMeetingFailure(meetingFailure).build();
            mConnector.sendEvent(NAMESPACE, WISPAAction.MOTION, events);
        });

        mThreadingService.submit("notifyMeetingInviteRejection", processThread);

        sLog.exit();
    }

    /**
     * Identical to onInviteRejection except that the cause is INVITE_FAILURE.
     */
    public void onInviteFailure(String chatAddress) {
        sLog.entry();

        WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            sLog.debug("Meeting invite failed");
            ChatAddress otherParty = ChatAddress.newBuilder().setValue(chatAddress).build();
            Events.MeetingFailure meetingFailure = MeetingFailure.newBuilder().setCause(FailureCause.INVITE_FAILURE)
                                                                              .setOtherParty(otherParty)
                                                                              .build();
    
            EventsMotion events = EventsMotion.newBuilder().setMeetingFailure(meetingFailure).build();
            mConnector.sendEvent(NAMESPACE, WISPAAction.MOTION, events);
        });
        mThreadingService.submit("notifyMeetingInviteFailure", processThread);

        sLog.exit();
    }

    @Override
    public void logMessage(WISPAAction event, MessageLite data) {
        // Called with each outgoing message. The data must be an EventsMotion for MOTION and an
        // EventsNotion for NOTION, or the cast fails.
        switch (event) {
            case MOTION: {
                        EventsMotion motionEvents = (EventsMotion)data;

                        // Only the first present field is logged, checked in the order error,
                        // update info, update progress info.
                        if (motionEvents.hasError()) {
                            sLog.wispa("Sending events motion with error: " + sanitiseErrorForLogging(motionEvents.getError()));
                        } else if (motionEvents.hasUpdateInfo()) {
                            sLog.wispa("Sending events motion with update info: " + buildUpdateInfoForLogging(motionEvents.getUpdateInfo()));
                        } else if (motionEvents.hasUpdateProgressInfo()) {
                            sLog.wispa("Sending events motion with update progress info: " + buildUpdateProgressInfoForLogging(motionEvents.getUpdateProgressInfo()));
                        } else {
                            sLog.error("Unknown events motion with no valid data");
                        }
                    }
                    break;
            case NOTION: {
                        EventsNotion notionEvents = (EventsNotion)data;

                        // A notion's error and notification are checked independently, so both are
                        // logged if both are set.
                        if (notionEvents.hasError()) {
                            Events.Error error = notionEvents.getError();
                            sLog.wispa("Sending events notion with error: " + sanitiseErrorForLogging(error));
                        }

                        if (notionEvents.hasNotification()) {
                            Events.Notification notif = notionEvents.getNotification();
                            sLog.wispa("Sending events notion with notification: " + sanitiseNotificationForLogging(notif));
                        }
                    }
                    break;
            default:
                    sLog.error("Unknown events wispa action: " + event);
         }
    }

    /**
     * Only the error text is passed through Hasher.logHasher. Title, button text, suppression ID,
     * dismiss action and icon appear as they are.
     */
    private String sanitiseErrorForLogging(@NotNull Events.Error error) {
        return "title: " + error.getTitle() + ", text: " + Hasher.logHasher(error.getText()) + ", button_text: " + error.getButtonText() +
               ", suppression_id: " + error.getSuppressionActionId() + ", on_dismiss: " + error.getDismissAction() + ", icon: " + error.getIcon();
    }

    /**
     * Both title and text are hashed; only the action ID is logged as it is.
     */
    private String sanitiseNotificationForLogging(@NotNull Events.Notification notif) {
        return "title: " + Hasher.logHasher(notif.getTitle()) + ", text: " + Hasher.logHasher(notif.getText()) + ", actionId: " + notif.getActionId();
    }
    
    /**
     * Logs the numeric wire value of the update state rather than its enum name.
     */
    private String buildUpdateInfoForLogging(@NotNull Events.UpdateInfo updateInfo) {
        return "current_version: " + updateInfo.getCurrentVersion() + ", latest_version: " + updateInfo.getLatestVersion() + ", update_state: " + updateInfo.getUpdateStateValue();       
    }

    private String buildUpdateProgressInfoForLogging(@NotNull Events.UpdateProgressInfo updateProgressInfo) {
        return "size: " + updateProgressInfo.getSize() + ", transferred_size: " + updateProgressInfo.getTransferredSize() + ", update_download_state: " + updateProgressInfo.getUpdateDownloadStateValue();       
    }

    @Override
    public WISPANamespace getNamespace() {
        return NAMESPACE;
    }

    /**
     * The base class consults this before running actions, which stay blocked until the service
     * callback has set sConfigurationService.
     */
    @Override
    protected boolean canRunActions() {
        boolean canRunActions = sConfigurationService != null;
        
        if (!canRunActions) {
            sLog.wispa("Cannot run actions yet because sConfigurationService is null");
        }

        return canRunActions;
    }


    /**
     * The returned ID, when requested later, sets the given user configuration property to true.
     * The null checks run at execution time, not at registration.
     */
    private Integer addSuppressAction(String configOption) {
        Runnable action =  () -> {
            if (configOption != null && sConfigurationService.user() != null ) {
                sConfigurationService.user().setProperty(configOption, true);
            }
        };
        return addEventAction(action);
    }

    /**
     * Draws a random int as the key and stores the Runnable under it. The key is returned boxed so
     * buildError and buildNotification can put it on the outgoing message.
     */
    private Integer addEventAction(Runnable value) {
        Integer result = random.nextInt();
        runnableKeys.put(result, value);
        return result;
    }

    /**
     * Fetches the current conference service and, if it is a different instance (compared by
     * reference), moves this handler's failure listener from the old one to the new one. The
     * removal has to come before the reassignment, because afterwards the old instance is no
     * longer reachable and would keep calling this handler.
     */
    private void refreshConferenceService() {
        ConferenceService conferenceService = WISPAActivator.getConferenceService();
        if (conferenceService != sConferenceService) {
            sLog.debug("Updating ConferenceService instance");
            removeConferenceListeners();
            sConferenceService = conferenceService;
            addConferenceListeners();
        }
    }

    /**
     * The event details are ignored; any change simply triggers a re-check of the conference
     * service.
     */
    public void onLicenceStatusChange(PropertyChangeEvent evt) {
        refreshConferenceService();
    }

    public void onConferenceSetupChange(PropertyChangeEvent evt) {
        refreshConferenceService();
    }

    /**
     * Does nothing while no conference service is available, which also makes the remove/add pair
     * in refreshConferenceService tolerate null on either side.
     */
    private void addConferenceListeners() {
        if (sConferenceService!= null) {
            sConferenceService.addConferenceFailureListener(this);
        }
    }

    private void removeConferenceListeners() {
        if (sConferenceService!= null) {
            sConferenceService.removeConferenceFailureListener(this);
        }
    }

    /**
     * Instance field that is initialised before the constructor body runs. Map.ofEntries gives an
     * immutable map, and get returns null for any education type not listed here.
     */
    Map<ConferenceEducationType, Events.TeamsEducationType> teamsEducationTypeDictionary = Map.ofEntries(
        entry(ConferenceEducationType.FIRST_TIME_USE, Events.TeamsEducationType.FIRST_TIME_USE),
        entry(ConferenceEducationType.STANDARD_LOGIN_NO_SSO, Events.TeamsEducationType.STANDARD_LOGIN_NO_SSO),
        entry(ConferenceEducationType.STANDARD_LOGIN_SSO_DISABLED, Events.TeamsEducationType.STANDARD_LOGIN_SSO_DISABLED),
        entry(ConferenceEducationType.SSO_LOGIN_SUCCESSFUL, Events.TeamsEducationType.MICROSOFT_LOGIN_SUCCESSFUL),
        entry(ConferenceEducationType.SSO_LOGIN_NO_LICENCE, Events.TeamsEducationType.MICROSOFT_LOGIN_NO_LICENCE),
        entry(ConferenceEducationType.SSO_LOGIN_FEATURE_DISABLED, Events.TeamsEducationType.MICROSOFT_LOGIN_FEATURE_DISABLED),          
        entry(ConferenceEducationType.DOWNLOAD_APP, Events.TeamsEducationType.DOWNLOAD_TEAMS),
        entry(ConferenceEducationType.MEETING_INVITE_LEGACY, Events.TeamsEducationType.MEETING_INVITE_LEGACY),
        entry(ConferenceEducationType.MEETING_INVITE_NO_SSO, Events.TeamsEducationType.MEETING_INVITE_NO_SSO),
        entry(ConferenceEducationType.MEETING_INVITE_NO_LICENCE, Events.TeamsEducationType.MEETING_INVITE_NO_LICENCE)
    );

}

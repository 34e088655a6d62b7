package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Contacts;
import com.metaswitch.max.wispa.Messaging;
import com.metaswitch.max.wispa.Presence;
import com.metaswitch.max.wispa.Telephony;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import net.java.dalvinix.communicator.impl.gui.main.ServiceType;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.listener.NotifyWhenAvailableListener;
import net.java.dalvinix.communicator.plugin.wispa.listener.WISPAContactListListener;
import net.java.dalvinix.communicator.plugin.wispa.util.MessageHelper;
import net.java.dalvinix.communicator.plugin.wispa.util.PresenceConverter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.NotifyWhenAvailableService;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.GenericSourceContact;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Base64;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.util.Hasher;
import org.jitsi.util.StringUtils;

/**
 * Handle namespace of type 'contacts'.
 */
public class ContactsNamespaceHandler extends NamespaceHandler
{
    /**
     * Class logger.
     */
    private static final Logger sLog = Logger.getLogger(ContactsNamespaceHandler.class);

    /**
     * Name of this namespace.
     */
    private static final WISPANamespace NAMESPACE = WISPANamespace.CONTACTS;

    private static WISPAService sWISPAService;

    private static MetaContactListService sMetaContactListService;

    private static NotifyWhenAvailableService sNwaService;

    private static PhoneNumberUtilsService sPhoneNumberUtilsService;

    private static AnalyticsService sAnalyticsService;

    private static InsightsService sInsightsService;

    private static UIService sUIService;

    private static ConfigurationService sConfigService;

    private static long mContactListSendDelayMs = 5000;

    /**
     * The window after a client request to update a contact within which
     * contact updates are sent to the client as individual contact data.
     * Outside this window, a send of the full contact list is scheduled
     * instead.
     */
    @VisibleForTesting
    public static long mContactDataWindowMs = 500;

    /**
     * Boolean recording if we have been asked to send the contact list,
     * but are waiting for a send timer to expire before we do, to prevent
     * bombarding the client with a flurry of requests for the full contact
     * list (which could be large).  Set and used while holding
     * mSendContactListLock.
     */
    private boolean mSendContactListPending = false;

    /**
     * Stores the last time we sent the contact list.  Set and used while
     * holding mSendContactListLock.
     */
    private long mLastContactListSendTime = 0;

    /**
     * Lock used to ensure the pending boolean and last send time are
     * maintained in sync (used in conjunction with mSendContactListPending
     * and mLastContactListSendTime).
     */
    private static final Object mSendContactListLock = new Object();

    /**
     * Stores the last time the client asked us to update a contact.
     * Contact updates that follow shortly after such a request are sent as
     * individual contact data rather than the full contact list.
     */
    private long mLastContactUpdateRequestTime = 0;

    /**
     * Marker to tell us whether we're in the middle of building the contact
     * list, used to flag a possible race when individual contact
     * notifications are sent at the same time.
     */
    private volatile boolean mProcessingContactList = false;

    /**
     * Helper to run all WISPA tasks related to contacts
     */
    private final WISPATaskHandler mWispaTaskHandler = new WISPATaskHandler();

    /**
     * A specific class to ensure the tasks needed to process a contact
     * update/delete run serially to avoid any threading race.
     *
     * Tasks for a contact that is being processed as a result of an action
     * from Electron are held back until that processing is complete.  Tasks
     * from outside Electron are batched up and run together after a short
     * delay.
     */
    private class WISPATaskHandler
    {
        /**
         * Keep track of all known processing steps in flight
         * that are being run by Electron. Keys are contacts, values are
         * list of functions to run *after* the actual processing task is
         * complete. Use ConcurrentHashMap so that computeIfPresent() is
         * atomic.
         */
        private final Map<MetaContact, List<Runnable>> sElectronActions = new ConcurrentHashMap<>();

        /**
         * Keep track of all update tasks we have received from outside the
         * Electron process and which shouldn't be immediately pushed to
         * Electron, but instead we should batch up a bunch of these
         * tasks and run all together. This is to help avoid a ping pong
         * scenario with Electron when we receive high volume of updates.
         * Eg.
         * An outside update comes in and we set the task to be a little
         * delayed to give us a trailing window to queue other tasks. If
         * outside updates come _faster_ than the delay, we keep adding to
         * the list in hope to batch up a lot of tasks to send to Electron and
         * avoid a constant request-response ping pong.
         * So until the computed delay expires, we don't iterate over the
         * list of queued events, we just keep adding to the list.
         */
        private final List<Runnable> sNonElectronActions = new ArrayList<>();

        /**
         * Lock over sNonElectronActions. This is needed because we add
         * to/read/clear sNonElectronActions from multiple threads.
         */
        private final Object sNonElectronActionsLock = new Object();

        /**
         * Time to wait before processing any Electron or Non-Electron tasks.
         * This help us to
         * a) avoid constant ping pong with Electron
         * b) prioritise running Electron initiated tasks over other non-initiated ones
         */
        private static final long PROCESSING_DELAY_IN_MS = 500; // 1/2 second

        /**
         * A contact has completed its processing in Electron. After the
         * processing delay, run any tasks waiting on it and remove its
         * backlog.
         *
         * @param metaContact The contact to check the task list for.
         */
        public void contactProcessingComplete(MetaContact metaContact)
        {
            // Runs the contact's backlog after PROCESSING_DELAY_IN_MS on a separate thread, not
            // inline. Tasks queued in the meantime, including those triggered by the change that
            // just completed, still join this contact's backlog. After the delay,
            // processTasksFromElectron removes the entry, so later tasks go to the non-Electron
            // batch.
            submitNewAsyncAction(() -> processTasksFromElectron(metaContact));
        }

        /**
         * Some states/processing steps should always only run in WISPA and
         * not execute concurrently with any other processing tasks that we
         * might run for a given contact.
         *
         * @param contact To be processed by Electron. Prepare backlog for this
         *     contact.
         */
        public void addContactToBacklogForProcessing(MetaContact contact)
        {
            // This replaces any existing backlog for the contact. If the same contact is put in
            // the backlog twice before the first completion runs, the tasks queued under the first
            // entry are dropped. The first completion then removes the second entry, so the second
            // completion finds nothing.
            sElectronActions.put(contact, new ArrayList<>());
        }

        /**
         * If a contact can be found in the map of tasks from Electron, the
         * new task is added to its backlog and will run after the initial
         * task in WISPA has finished.
         *
         * If a contact cannot be found in the map of tasks from Electron
         * then the task is added to the batch of tasks from outside the
         * Electron process.
         *
         * This is to ensure that processing stages that will happen to a
         * contact state never overlap when being run in WISPA, for both
         * the outside scenario and the case that was triggered from within
         * WISPA.
         *
         * @param action The next action we need to complete for this contact
         * @param contact Submitted with the action. There should be one that
         *     matches the action.
         */
        public void addToWispaProcessBacklog(Runnable action, MetaContact contact)
        {
            // Attempt to update a backlog if one exists for a given contact.
            // computeIfPresent returns null if no backlog exists.
            if (sElectronActions.computeIfPresent(contact, mapUpdater(action)) == null)
            {
                // Contact event has a source outside of Electron process, so
                // populate the backlog of events triggered outside Electron.
                sLog.trace("Contact event has a source outside of Electron. Populate backlog of events triggered outside Electron");
                // Runs when the contact has no backlog entry. computeIfPresent also returns null
                // if the remapping function returns null, but mapUpdater never does, so a null
                // result always means "no backlog".
                updatePipelineForNonElectronTasks(action);
            }
        }

        /**
         * @param action The next task to run for a given contact
         * @return Map to a list of the actions passed in.
         */
        private BiFunction<MetaContact, List<Runnable>, List<Runnable>> mapUpdater(Runnable action)
        {
            // Runs atomically inside ConcurrentHashMap.computeIfPresent. The add to the plain
            // ArrayList is guarded by the map's per-key locking, not by any lock of its own. The
            // same list is returned so the mapping is kept.
            return (k, v) -> {
                sLog.trace("We triggered an update to this contact from Electron. Populate backlog of events we know originated from our action");
                v.add(action);
                return v;
            };
        }

        /**
         * Add any non-electron tasks to a backlog, and ensure there is
         * a single pipeline running for all non-electron tasks. That way we
         * are certain that these aren't concurrently processing.
         *
         * @param action The next non-electron task to run 
         */
        private void updatePipelineForNonElectronTasks(Runnable action)
        {
            // Only the thread that finds the list empty starts a pipeline. This gives at most one
            // pending runNonElectronTasks per batch. Later additions join that batch until it is
            // drained.
            boolean shouldCreateNewPipeline = false;
            synchronized (sNonElectronActionsLock)
            {
                // An empty list means no pipeline is pending. runNonElectronTasks clears the list
                // under this same lock, so the next addition after a drain starts a new pipeline.
                if (sNonElectronActions.isEmpty())
                {
                    // This is the first non-Electron task to be added to an empty list.
                    // We don't currently have a non-Electron task pipeline running.
                    shouldCreateNewPipeline = true;
                }

                sNonElectronActions.add(action);
            }

            // The submit happens outside the lock, so the delayed executor is never scheduled
            // while sNonElectronActionsLock is held.
            if (shouldCreateNewPipeline)
            {
                // We know we have synchronised tasks to be processed within
                // the same window so submit as one async action.
                submitNewAsyncAction(this::runNonElectronTasks);
            }
        }

        /**
         * Run the tasks that were backlogged for a contact while it was being
         * processed for Electron, and remove its backlog.
         *
         * @param metaContact The contact whose actions we need to process
         */
        private void processTasksFromElectron(MetaContact metaContact)
        {
            // remove returns null if the contact had no backlog, for example when a duplicate
            // completion already drained it. runTasks treats null as nothing to run.
            runTasks(sElectronActions.remove(metaContact));
        }

        /**
         * Run all tasks that were added during the complete processing
         * window.
         * When this is called no more tasks will be added within this
         * window, and new tasks will be put in a queue for the next
         * processing window.
         */
        private void runNonElectronTasks()
        {
            // Runs PROCESSING_DELAY_IN_MS after the first task of the batch was queued. Every task
            // added within that 500 ms runs together here.
            sLog.debug("Running non-Electron contact update tasks");
            final List<Runnable> tasksToRun;
            synchronized (sNonElectronActionsLock)
            {
                // Lock the current array of tasks against changes. This ensures any new tasks
                // arriving from the client after this point become the "next" backlog of
                // events and will take the place of the sNonElectronAction list. This
                // allows us to complete the current set of tasks without worrying about the
                // final task and the first new task from overlapping
                tasksToRun = List.copyOf(sNonElectronActions);
                // Clearing under the lock means the next updatePipelineForNonElectronTasks sees an
                // empty list and schedules a fresh pipeline. Without the clear, no further
                // pipeline would ever start.
                sNonElectronActions.clear();
            }

            // Helper to run all actions without synchronisation over the current
            // non-Electron tasks. This is because new tasks may now be enqueueing on the
            // active sNonElectronActions list.
            runTasks(tasksToRun);
        }

        /**
         * Run the incoming tasks.
         *
         * @param tasksToRun All tasks to be run at the same time.
         */
        private void runTasks(List<Runnable> tasksToRun)
        {
            // Null is the value Map.remove returns when a contact had no backlog.
            if (tasksToRun == null)
            {
                return;
            }

            sLog.debug("Ready to execute " + tasksToRun.size() + " tasks on backlog");
            // Items were added to the backlog while processing an event from Electron
            // Run them now.
            for (Runnable r : tasksToRun)
            {
                // Tasks run in the order they were queued, on this one thread. An exception from
                // one task stops the rest of the list, and those tasks are not requeued.
                r.run();
            }
        }

        /**
         * Submit a new async task to the thread executor.
         *
         * @param task To submit. Uses a delay to prioritise running Electron
         *     tasks and avoid rapid ping pong.
         */
        private void submitNewAsyncAction(Runnable task)
        {
            // Use a new single thread executor so we can ensure the task runs on
            // its own thread.
            final ExecutorService exec = Executors.newSingleThreadExecutor();

            // Every submit creates its own single-thread executor, so two submitted batches may
            // run at the same time on different threads. The delayed executor waits 500 ms and
            // then hands the task to exec. If the task throws, thenRun is skipped, and that
            // executor is never shut down.
            CompletableFuture
                    // Run the task without the default executor - instead use the
                    // single
                    // new thread
                    .runAsync(task,
                            // Specify the delay and the executor service
                            CompletableFuture
                                    .delayedExecutor(PROCESSING_DELAY_IN_MS, TimeUnit.MILLISECONDS, exec))
                    // Close the executor service once the task is complete.
                    .thenRun(exec::shutdown);
        }
    }

    public ContactsNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector);
        // Set per construction into a static field, so the latest handler's service is the one the
        // static helpers use.
        sWISPAService = WISPAActivator.getWISPAService();

        // Listen for the services being available and register listeners on them.
        ServiceUtils.MultiServiceCallback servicesRegisteredCallback = new ServiceUtils.MultiServiceCallback()
        {
            @Override
            public void onServicesRegistered()
            {
                // Runs once all five listed services are registered. Until then canRunActions() is
                // false and actions are queued. The Analytics and Insights services are fetched
                // here but are not among the services waited for.
                sLog.info("Got all services");
                sMetaContactListService = WISPAActivator.getMetaContactListService();
                sNwaService = WISPAActivator.getNotifyWhenAvailableService();
                sPhoneNumberUtilsService = WISPAActivator.getPhoneNumberUtilsService();
                sAnalyticsService = WISPAActivator.getAnalyticsService();
                sInsightsService = WISPAActivator.getInsightsService();
                sUIService = WISPAActivator.getUIService();

                // Listen for contacts changes and notify the clients.
                sMetaContactListService.addMetaContactListListener(new WISPAContactListListener(sWISPAService));
                // Each listener is given the WISPA service, so contact list and NWA changes reach
                // the client through it.
                sNwaService.addWatchingStateListener(new NotifyWhenAvailableListener(sWISPAService));

                // Get configuration values.
                sConfigService = WISPAActivator.getConfigurationService();
                // These static fields are overwritten from config each time a handler's services
                // register. Both are in milliseconds. The defaults are 5000 ms between full list
                // sends and a 500 ms contact data window.
                mContactListSendDelayMs = sConfigService.global().getLong(
                        "net.java.dalvinix.communicator.plugin.wispa.CONTACT_LIST_SEND_DELAY_MS",
                        mContactListSendDelayMs);
                mContactDataWindowMs = sConfigService.global().getLong(
                        "net.java.dalvinix.communicator.plugin.wispa.CONTACT_DATA_WINDOW_MS",
                        mContactDataWindowMs);

                // Process any queued requests.
                processQueuedActions();
            }
        };

        // Get all the services as a callback to avoid any race with threads or timers.
        ServiceUtils.getServices(WISPAActivator.getBundleContext(),
                new Class[]{MetaContactListService.class,
                        NotifyWhenAvailableService.class,
                        PhoneNumberUtilsService.class,
                        UIService.class,
                        ConfigurationService.class},
                servicesRegisteredCallback);
    }

    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    @Override
    public void addWispaEventListeners()
    {
        super.addWispaEventListeners();
        // Each WISPA action in this namespace maps to one handler. removeListeners must unregister
        // the same set.
        mConnector.addEventListener(NAMESPACE, WISPAAction.GET, this::handleGet);
        mConnector.addEventListener(NAMESPACE, WISPAAction.LIST, this::handleList);
        mConnector.addEventListener(NAMESPACE, WISPAAction.UPDATE, this::handleUpdate);
        mConnector.addEventListener(NAMESPACE, WISPAAction.ACTION, this::handleAction);
        mConnector.addEventListener(NAMESPACE, WISPAAction.DELETE, this::handleDelete);
        sLog.debug("Event listeners added");
    }

    @Override
    public void removeListeners()
    {
        super.removeListeners();
        mConnector.removeEventListener(NAMESPACE, WISPAAction.GET);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.LIST);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.UPDATE);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.ACTION);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.DELETE);
        sLog.debug("Event listeners removed");
    }

    @Override
    protected boolean canRunActions()
    {
        // Analytics, Insights and Config are not checked here. Code that uses sAnalyticsService or
        // sInsightsService relies on them having been set in the same callback as the services
        // checked.
        return sMetaContactListService != null && sNwaService != null
                && sPhoneNumberUtilsService != null && sUIService != null;
    }

    public void handleList(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Handle list contacts in message, correlator: " + args.get(1));
        // The ack is sent before any processing, so the client is acknowledged even if the work is
        // later queued or fails.
        ackSender.sendAckData();

        sLog.debug("LIST request - sending contact list immediately.");
        // A LIST request bypasses the send-delay throttling and the pending flag check.
        // sendContactListNow still resets the pending flag and the last send time.
        WISPAProcessThread processThread = new WISPAProcessThread(this::sendContactListNow);
        ensureActionRuns("sendContactListNow", processThread);
    }

    public void handleGet(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Handle get contact in message, correlator: " + args.get(1));
        ackSender.sendAckData();
        WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            final Contacts.Contact requestedContact;
            try
            {
                // args.get(0) is the wrapped protobuf payload and args.get(1) is the correlator
                // used in logs.
                requestedContact = Contacts.Contact.parseFrom(
                        MessageHelper.unwrapData((byte[]) args.get(0)));
                sLog.wispa("Process get contact: " + sanitiseWispaContactForLogging(requestedContact) + " in message, correlator: "
                        + args.get(1));
            }
            catch (InvalidProtocolBufferException e)
            {
                sLog.error("Error parsing contact data: " + e);
                // A payload that cannot be parsed is only logged, and the client gets no reply
                // beyond the ack.
                return;
            }
            sendRequestedContact(requestedContact);
        });
        ensureActionRuns("handleGet", processThread);
    }

    public void handleDelete(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Asked to handle delete in message, correlator: " + args.get(1));
        ackSender.sendAckData();

        WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            // Retrieve the contact data that has been sent to the WISPA client.
            // The retrieved contact should contain a reference to the LPS contact.
            final Contacts.Contact requestedContact;

            try
            {
                requestedContact = Contacts.Contact.parseFrom(
                        MessageHelper.unwrapData((byte[]) args.get(0)));

                String contactUid = requestedContact.getUid();
                sLog.wispa("Process delete contact with UID: " + contactUid + " in message, correlator: "
                        + args.get(1));
                // The contact is looked up by its meta UID from the client's copy. A null result
                // means it is already gone.
                MetaContact contact = sMetaContactListService.findMetaContactByMetaUID(contactUid);
                // Check the lps client still exist
                if (contact != null)
                {
                    // Hold back other tasks for this contact while it is deleted.
                    mWispaTaskHandler.addContactToBacklogForProcessing(contact);
                    // Remove contact from the meta contact list
                    sMetaContactListService.removeMetaContact(contact);
                    // Delete event signals the end of all immediate actions for this specific contact
                    mWispaTaskHandler.contactProcessingComplete(contact);
                }

                // DELETED is sent even when the contact was not found, so the client drops a stale
                // entry either way.
                sendContactDeleted(contactUid);
            }
            catch (InvalidProtocolBufferException e)
            {
                sLog.error("Error parsing contact data: " + e);
            }
        });
        ensureActionRuns("handleDelete", processThread);
    }

    public void handleUpdate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Asked to handle update in message, correlator: " + args.get(1));
        ackSender.sendAckData();

        WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            // Set the time when we got the request, so that the resulting
            // contact update is sent as contact data rather than the full
            // contact list.
            setLastContactUpdateRequestTime();

            // Retrieve the Contact data that has been sent by the WISPA client.
            Contacts.Contact contact;
            try
            {
                contact = Contacts.Contact.parseFrom(
                        MessageHelper.unwrapData((byte[]) args.get(0)));
                sLog.wispa("Process update contact for: " + sanitiseWispaContactForLogging(contact) + " in message, correlator: "
                        + args.get(1));
            }
            catch (InvalidProtocolBufferException e)
            {
                sLog.error("Error parsing contact data: " + e);
                return;
            }

            // Get the UID for the Contact sent by the WISPA client
            String uid = contact.getUid();
            // An empty UID cannot be matched to a meta contact, so the update is refused.
            if (StringUtils.isNullOrEmpty(uid))
            {
                sLog.error("Asked to update contact but UID is not provided");
                return;
            }

            MetaContact metaContact = sMetaContactListService.findMetaContactByMetaUID(uid);
            if (metaContact == null)
            {
                sLog.warn("Asked to update contact that doesn't exist anymore so notify client that contact has been deleted");
                // The client is told the contact is deleted so it stops showing a contact the
                // server no longer has.
                sendContactDeleted(uid);
                return;
            }

            // Only one field is applied per request. If notifyWhenAvailable is present,
            // isFavourite in the same message is ignored.
            if (contact.hasNotifyWhenAvailable())
            {
                boolean notifyWhenAvailable = contact.getNotifyWhenAvailable();
                updateNwa(metaContact, notifyWhenAvailable);
            }
            else if (contact.hasIsFavourite())
            {
                boolean isFavourite = contact.getIsFavourite();
                updateIsFavourite(metaContact, isFavourite);
            }
        });
        ensureActionRuns("handleUpdate", processThread);
    }

    /**
     * Set the time that we got a request to update a contact.  See
     * maybeScheduleSendContactList for how this is used.
     */
    void setLastContactUpdateRequestTime()
    {
        // This takes the same lock that maybeScheduleSendContactList reads under, so the window
        // check sees a consistent time.
        synchronized (mSendContactListLock)
        {
            mLastContactUpdateRequestTime = System.currentTimeMillis();
        }
    }

    public void handleAction(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.entry();
        sLog.wispa("Handle contacts action in message, correlator: " + args.get(1));
        ackSender.sendAckData();

        WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            sLog.entry();
            Contacts.ContactsAction contactAction;
            try
            {
                contactAction = Contacts.ContactsAction.parseFrom(
                        MessageHelper.unwrapData((byte[]) args.get(0)));
            }
            catch (InvalidProtocolBufferException e)
            {
                sLog.error("Error parsing contacts action data: " + e);
                sLog.exit();
                return;
            }
            sLog.wispa("Process contacts action in message, correlator: " + args.get(1));

            if (contactAction.hasViewEditContact() && contactAction.getViewEditContact().hasContact())
            {
                sLog.info("Show the edit contact window");
                final String uidContact = contactAction.getViewEditContact().getContact().getUid();
                // findMetaContactByMetaUID may return null for an unknown UID, and that value is
                // passed straight to the UI.
                final MetaContact contact = sMetaContactListService.findMetaContactByMetaUID(uidContact);
                sUIService.showEditUserWindow(contact);
            }
            else if (contactAction.hasViewAddContact())
            {
                sLog.info("Show the add contact window UI");
                computeAndShowAddContactWindow(contactAction.getViewAddContact());
            }
            else if (contactAction.hasTypingIndicator())
            {
                sLog.info("Update user's typing state");
                final Contacts.TypingIndicator typingIndicator = contactAction.getTypingIndicator();
                final boolean isTyping = typingIndicator.getIsTyping();
                final String recipientUid = typingIndicator.getRecipientUid();
                // An unknown recipient UID gives a null metaContact, for which no notification is
                // sent.
                final MetaContact metaContact = sMetaContactListService.findMetaContactByMetaUID(recipientUid);
                OperationSetTypingNotifications.TypingState typingState =
                        isTyping ? OperationSetTypingNotifications.TypingState.TYPING :
                                OperationSetTypingNotifications.TypingState.NOT_TYPING;

                sLog.info("Sending typing notification recipient ID: " + recipientUid + ", " + typingState);
                sendTypingNotification(metaContact, typingState);
            }
            else if (contactAction.hasViewCrmForContact())
            {
                sLog.info("Launch CRM for the given contact");
                final Contacts.ContactCrmAction contactCrmAction = contactAction.getViewCrmForContact();

                // The analytic is raised before the CRM launch, so an interaction is counted even
                // if the launch fails.
                ServiceType.CRM.raiseUserInteractionAnalytic();
                ServiceType.CRM.launchSelectedCrmService(contactCrmAction.getName(), contactCrmAction.getNumber(), false);
            }
            else
            {
                sLog.error("Unknown contacts action");
            }

            sLog.exit();
        });
        ensureActionRuns("processContactsAction", processThread);
        sLog.exit();
    }

    /**
     * Method to send typing notification
     * @param metaContact contact which typing event is to be sent
     * @param typingState the state to be sent
     */
    protected void sendTypingNotification(MetaContact metaContact, OperationSetTypingNotifications.TypingState typingState)
    {
        // set typing notification to the appropriate resource
        Contact imContact = metaContact != null ? metaContact.getIMContact() : null;
        if (imContact != null)
        {
            ProtocolProviderService protocolProvider = imContact.getProtocolProvider();
            if (protocolProvider != null)
            {
                OperationSetTypingNotifications tnOperationSet = protocolProvider
                        .getOperationSet(OperationSetTypingNotifications.class);

                // The notification is only sent over a registered provider. The status value must
                // be at least 20, which the inline comment ties to online or away.
                if (tnOperationSet != null
                        // be sure we are registered
                        && protocolProvider.isRegistered()
                        // and that destination is online or away only not offline or unknown
                        && imContact.getPresenceStatus().getStatus() >= 20)
                {
                    try
                    {
                        // Send failures are logged and swallowed, so a typing indicator is best
                        // effort.
                        tnOperationSet.sendTypingNotification(imContact, typingState);
                    }
                    catch(Exception ex)
                    {
                        sLog.error("Failed to send typing notifications.", ex);
                    }
                }
            }
        }
    }

    private void computeAndShowAddContactWindow(Contacts.ManageWithOptionsAction addViewContactAction)
    {
        GenericSourceContact sourceContact = null;

        if (addViewContactAction.hasContact())
        {
            Contacts.Contact contact = addViewContactAction.getContact();

            List<ContactDetail> contactDetails = new LinkedList<>();

            // Phone entries are mapped by position: first Work, second Home, third Mobile, fourth
            // and any later ones Other.
            ContactDetail.SubCategory[] phoneCategories = {ContactDetail.SubCategory.Work,
                                                           ContactDetail.SubCategory.Home,
                                                           ContactDetail.SubCategory.Mobile,
                                                           ContactDetail.SubCategory.Other};

            // Add provided Telephony
            for (int i = 0; i < contact.getPhoneCount(); i++)
            {
                contactDetails.add(new ContactDetail(contact.getPhone(i).getValue(),
                                                     ContactDetail.Category.Phone,
                                                     new ContactDetail.SubCategory[]{
                                                         phoneCategories[Math.min(i, phoneCategories.length - 1)]}));
            }

            // Add Email Addresses
            for (Contacts.EmailAddress email : contact.getEmailList())
            {
                contactDetails.add(new ContactDetail(email.getAddress(),
                                                     ContactDetail.Category.Email));
            }

            // Add IM address directly.
            String imAddress = contact.getIm() != null ? contact.getIm().getValue() :"";
            contactDetails.add(new ContactDetail(imAddress,
                                                 ContactDetail.Category.InstantMessaging));

            // Let's display the contact to help the user.
            sourceContact = new GenericSourceContact(null, "", contactDetails);

            // getIdentity() also never returns null, so the null check below always passes.
            // Without an identity, the display name becomes "  " and empty strings are joined by a
            // space.
            Contacts.Identity identity = contact.getIdentity();
            // Only the first line of the first postal address is used as the location. An address
            // with no lines would throw on getLine(0).
            String location = (contact.getPostalCount() > 0) ? contact.getPostal(0).getLine(0) : "";

            if (identity != null)
            {
                HashMap<String, String> extraDetails = new HashMap<>();
                extraDetails.put("title", identity.getJobTitle());
                extraDetails.put("firstName", identity.getFirstName());
                extraDetails.put("lastName", identity.getLastName());
                extraDetails.put("organization", identity.getOrganisation());
                extraDetails.put("location", location);
                extraDetails.put("nickname", identity.getNickname());
                sourceContact.setData("ExtraDetails", extraDetails);

                sourceContact.setDisplayName(identity.getFirstName() + " " + identity.getLastName());
            }
        }

        // sourceContact stays null when no contact was supplied, so the window opens empty.
        sUIService.showAddUserWindow(sourceContact);
    }

    private void updateNwa(MetaContact metaContact, boolean notifyWhenAvailable)
    {
        // NWA watches the IM contact, so a contact without one cannot be watched. The current data
        // is sent back to undo the client's optimistic change.
        Contact imContact = metaContact.getIMContact();
        if (imContact == null)
        {
            sLog.warn("Trying to set notify when available for a non-IM contact, so just send contact data to the client.");
            sendContactData(metaContact);
            return;
        }

        // Hold back any contact updates triggered by this change until the
        // change is complete, so that the contact data sent to Electron has
        // the NWA field up to date.
        if (notifyWhenAvailable)
        {
            sLog.info("Set notify when available ON for contact: " + imContact);
            // The backlog starts before the watching state changes, so the resulting contact
            // update runs after NWA is set. Sending it straight away could read the old value.
            mWispaTaskHandler.addContactToBacklogForProcessing(metaContact);
            sNwaService.startWatchingContact(imContact);
            mWispaTaskHandler.contactProcessingComplete(metaContact);
        }
        else
        {
            sLog.info("Set notify when available OFF for contact: " + imContact);
            mWispaTaskHandler.addContactToBacklogForProcessing(metaContact);
            sNwaService.stopWatchingContact(imContact);
            mWispaTaskHandler.contactProcessingComplete(metaContact);
        }
    }

    private void updateIsFavourite(MetaContact metaContact, boolean isFavourite)
    {
        sLog.info("Set favourite to " + isFavourite + " for contact: " + metaContact);

        // Track favourite.
        AnalyticsEventType analyticsEvent =
                isFavourite ? AnalyticsEventType.FAVORITES_ADD : AnalyticsEventType.FAVORITES_REMOVE;
        String insightsEvent =
                isFavourite ? "User - Contacts - Add favorite" : "User - Contacts - Remove favorite";
        sAnalyticsService.onEvent(analyticsEvent);
        sInsightsService.logEvent(insightsEvent);

        // The backlog must exist before setDetail, because setDetail can trigger the notifications
        // that should be held back.
        mWispaTaskHandler.addContactToBacklogForProcessing(metaContact);
        metaContact.setDetail("contact_is_favorite", String.valueOf(isFavourite));
        // The favourite time is recorded in epoch milliseconds alongside the flag.
        metaContact.setDetail("contact_fav_time", String.valueOf(System.currentTimeMillis()));
        mWispaTaskHandler.contactProcessingComplete(metaContact);
    }

    public void notifyUpdateContact(MetaContact metaContact)
    {
        // All sync-driven updates go through the task handler. They wait on a contact's active
        // backlog, or join the 500 ms non-Electron batch.
        mWispaTaskHandler.addToWispaProcessBacklog(
                () -> notifyUpdateContactImpl(metaContact),
                metaContact);
    }

    /**
     * Main implementation of the code to send a notification to the client
     * when there is a contact update (e.g. from our sync).
     *
     * @param metaContact to process
     */
    private void notifyUpdateContactImpl(MetaContact metaContact)
    {
        // Unless the client has just asked us to update a contact, send
        // the full contact list rather than individual contact data.
        if (maybeScheduleSendContactList())
        {
            // A contact list send has been scheduled, which will include
            // this contact's current data - there's no point in sending
            // individual contact data.  Abandon the request.
            return;
        }

        WISPAProcessThread processThread = new WISPAProcessThread(
                () -> {
                    sLog.debug("Notify of a contact update");
                    // The flag is only logged here and nothing is blocked. An individual update
                    // may still cross with a list being built.
                    if (mProcessingContactList)
                    {
                        sLog.error("Sending notify while processing contact list - possible race condition");
                    }
                    sendContactData(metaContact);
                });
        // This uses mThreadingService directly, not ensureActionRuns. Unlike the delete path, it
        // is never queued while services are missing.
        mThreadingService.submit("notifyUpdateContact", processThread);
    }

    public void notifyDeleteContact(MetaContact metaContact)
    {
        mWispaTaskHandler.addToWispaProcessBacklog(
                () -> notifyDeleteContactImpl(metaContact),
                metaContact);
    }

    /**
     * Main implementation of the code to send a notification to the client
     * when there is a contact deletion (e.g. from our sync).
     *
     * @param metaContact to process
     */
    private void notifyDeleteContactImpl(MetaContact metaContact)
    {
        // Unless the client has just asked us to update a contact, send
        // the full contact list rather than individual contact data.
        if (maybeScheduleSendContactList())
        {
            // A contact list send has been scheduled, which will no longer
            // include this contact - there's no point in sending individual
            // contact data.  Abandon the request.
            return;
        }

        WISPAProcessThread processThread = new WISPAProcessThread(
                () -> {
                    sLog.debug("Notify that a contact has been deleted");
                    if (mProcessingContactList)
                    {
                        sLog.error("Sending notify while processing contact list - possible race condition");
                    }
                    // The meta UID is read when the task runs. The contact object is already gone
                    // from the list, so only its UID is sent.
                    sendContactDeleted(metaContact.getMetaUID());
                });
        ensureActionRuns("notifyDeleteContact", processThread);
    }

    public void notifyContactsMotion(WISPAMotion wispaMotion)
    {
        sLog.entry();
        sLog.wispa("Handling contacts motion.");

        final Contacts.ContactsMotion.Builder contactsMotionBuilder = Contacts.ContactsMotion.newBuilder();

        // The motion data is assumed to be a MetaContact. Any other type fails this cast.
        final MetaContact metaContact = (MetaContact)wispaMotion.getData();

        // Only these two motion types belong to this namespace. Any other type is logged and
        // nothing is sent.
        switch(wispaMotion.getType())
        {
            case DISPLAY_CONTACT:
                contactsMotionBuilder.setDisplayContact(
                        Contacts.DisplayContactMotion.newBuilder().setUid(metaContact.getMetaUID()).build());
                break;
            case NOTIFY_CONTACT_NOW_AVAILABLE:
                contactsMotionBuilder.setShowNwaNotificationForContact(
                        Contacts.NotifyContactNowAvailableMotion.newBuilder().setUid(metaContact.getMetaUID()).build());
                break;
            default:
                sLog.error("Motion " + wispaMotion + " not recognised as contacts motion");
                sLog.exit();
                return;
        }

        final Contacts.ContactsMotion contactsMotion = contactsMotionBuilder.build();
        WISPAProcessThread processThread = new WISPAProcessThread(
                () -> {
                    sLog.entry();
                    sLog.wispa("Send contact: " + metaContact);
                    // We always send the entire contact data as well, to help
                    // ensure it is up to date.
                    sendContactData(metaContact);

                    sLog.wispa("Display/notify contact: " + metaContact);
                    sendEvent(WISPAAction.MOTION, contactsMotion);
                    sLog.exit();
                });
        ensureActionRuns("processContactsMotion", processThread);
        sLog.exit();
    }

    /**
     * Find the metaContact referenced by the input and send its information to the client.
     * @param requestedContact: the contact whose data we want, including a uid or phone number
     * to assist in looking the contact up.
     */
    private void sendRequestedContact(Contacts.Contact requestedContact)
    {
        String uid = requestedContact.getUid();
        // If both a UID and a phone are given, the UID wins.
        boolean didFindUid = !StringUtils.isNullOrEmpty(uid);

        Telephony.PhoneNumber phoneNumber = getFirstPhoneNumber(requestedContact);
        boolean didFindPhoneNumber = (null != phoneNumber);

        if (didFindUid)
        {
            if (didFindPhoneNumber)
            {
                sLog.error("More than one identifier provided, using UID");
            }
            sendContactFromUid(uid);
        }
        else if (didFindPhoneNumber)
        {
            sendContactFromPhoneNumber(phoneNumber);
        }
        else
        {
            sLog.error("Invalid identifier in GET message data." +
                    "Should be UID, or Phone ");
        }
    }

    /**
     * Return the first phone number in the contact, if it has one
     * @param contact: the Contact, containing the phone number.
     * @return the first phone number, or null if no phone numbers.
     */
    private Telephony.PhoneNumber getFirstPhoneNumber(Contacts.Contact contact)
    {
        try
        {
            // getPhone(0) throws IndexOutOfBoundsException when there are no phones. That
            // exception is the "none" signal here.
            return contact.getPhone(0);
        }
        catch (Exception e)
        {
            // No phone numbers
            return null;
        }
    }

    /**
     * Send details of the contact referenced by uid.
     * If we have no such contact, notify the client.
     * @param uid: the UID to use.
     */
    private void sendContactFromUid(String uid)
    {
        MetaContact metaContact = sMetaContactListService.findMetaContactByMetaUID(uid);
        // An unknown UID is reported as deleted so the client can drop the contact.
        if (null == metaContact)
        {
            sLog.info("Missing contact " + uid);
            sendContactDeleted(uid);
        }
        else
        {
            sLog.debug("Found contact using uid " + uid);
            sendContactData(metaContact);
        }
    }

    /**
     * Send details of the contact referenced by phoneNumber.
     * If there are multiple contacts referenced by this phone number, send details
     * for them all.  If we have no such contact, do nothing.
     * @param phoneNumber: a PhoneNumber specifying the contact we want.
     */
    private void sendContactFromPhoneNumber(Telephony.PhoneNumber phoneNumber)
    {
        List<MetaContact> metaContacts = sMetaContactListService.findMetaContactByNumber(phoneNumber.getValue());
        // No reply is sent for an unmatched number, unlike the UID path. Every contact that shares
        // the number gets its own DATA event.
        if (null != metaContacts)
        {
            for (MetaContact metaContact : metaContacts)
            {
                // The number is hashed before logging to keep personal data out of the log.
                sLog.debug("Found contact using phone number " + Hasher.logHasher(phoneNumber.getValue())
                        + " - contact has UID: " + metaContact.getMetaUID());
                sendContactData(metaContact);
            }
        }
        else
        {
            sLog.debug("No matching contact found.");
        }
    }

    /**
     * Create an Event to send a WISPA Contact (with reference to lps client) from a MetaContact
     * @param metaContact - object to send
     */
    private void sendContactData(MetaContact metaContact)
    {
        Contacts.Contact contact = createWISPAContact(metaContact, true);
        sendEvent(WISPAAction.DATA, contact);
    }

    private void sendContactDeleted(String uid)
    {
        Contacts.Contact deletedContact = createWISPAContactUidOnly(uid);
        sendEvent(WISPAAction.DELETED, deletedContact);
    }

    private void sendContactListNow()
    {
        try
        {
            sLog.debug("About to get the full displayable contact list.");
            // This marks list building so individual notifications sent at the same time can log a
            // possible race.
            mProcessingContactList = true;
            // Create all the WISPA contacts for each type of message to send
            List<MetaContact> metaContacts = sMetaContactListService.getDisplayableContactList();
            Contacts.ContactList contactList =
                createWISPAContactList(metaContacts);
            mProcessingContactList = false;
            sLog.debug("Finished getting the full displayable contact list.");
            // Lock to make sure we don't try to send the contact list twice at
            // the same time.  The processing in createWISPAContactList may take
            // some time.
            synchronized (mSendContactListLock)
            {
                sLog.debug("Resetting send time and pending flag");
                // The send time is stamped just before sending and under the lock. This gives
                // scheduleSendContactList a consistent view of the last send and the pending flag.
                mLastContactListSendTime = System.currentTimeMillis();
                mSendContactListPending = false;

                sLog.debug("About to send the full displayable contact list.");
                // The send happens while the lock is held, so two list sends cannot overlap. It
                // also blocks setLastContactUpdateRequestTime until the send is done.
                sendEvent(WISPAAction.DATA_LIST, contactList);
                sLog.debug("Finished sending the full displayable contact list.");
            }
        }
        catch (Exception e)
        {
            // Reset flags and re-throw exception.
            sLog.error("Hit an exception when trying to send contact list, resetting flags and re-throwing exception", e);
            mProcessingContactList = false;
            synchronized (mSendContactListLock)
            {
                // The pending flag is cleared so a failed send does not block all future scheduled
                // sends.
                mSendContactListPending = false;
            }
            // The exception is rethrown so the caller's thread sees the failure.
            throw e;
        }
    }

    /**
     * Check the time of the last request from the client to update a
     * contact.  If it was recent, individual contact data should be sent.
     * Otherwise, schedule a send of the full contact list instead.
     *
     * @return true if a contact list send was scheduled.
     */
    private boolean maybeScheduleSendContactList()
    {
        boolean shouldSendContactList = false;
        // Check for the time since the last contact update request, and
        // prepare to send full contact list.
        synchronized (mSendContactListLock)
        {
            long msSinceLastSingleContactRequest = System.currentTimeMillis() - mLastContactUpdateRequestTime;
            // For example, a request made 300 ms ago with the default 500 ms window keeps
            // per-contact data. At 600 ms, a list send is scheduled instead.
            if (msSinceLastSingleContactRequest > mContactDataWindowMs)
            {
                shouldSendContactList = true;
            }
            else
            {
                shouldSendContactList = false;
            }
        }
        if (shouldSendContactList)
        {
            sLog.trace("Scheduling contact list send instead of contact data");
            scheduleSendContactList();
            return true;
        }
        return false;
    }

    private void scheduleSendContactList()
    {
        // Lock to make sure we don't try to send the contact list twice at once.
        synchronized (mSendContactListLock)
        {
            long msSinceLastSend = System.currentTimeMillis() - mLastContactListSendTime;
            // If a send is pending, further requests are merged into it. More than twice the delay
            // without a send only logs a message. The flag stays set until a send runs or fails.
            if (mSendContactListPending)
            {
                if (msSinceLastSend > 2 * mContactListSendDelayMs)
                {
                    sLog.debug(msSinceLastSend + "ms since last contact list send, but send contact list marked as pending - doing nothing");
                    // This is a bit concerning, perhaps the pending send never ran...
                }
                else
                {
                    sLog.trace("Send contact list already pending - do nothing");
                }
                return;
            }

            // If it's been long enough since the last send, go ahead and send
            // straight away, rather than waiting.
            mSendContactListPending = true;
            // For example, with a 5000 ms delay, a last send 7000 ms ago sends now. A last send
            // 2000 ms ago schedules a send in 3000 ms.
            if (msSinceLastSend > mContactListSendDelayMs)
            {
                sLog.debug(msSinceLastSend, "ms since last send - sending contact list immediately.");
                WISPAProcessThread processThread = new WISPAProcessThread(() -> sendContactListNow());
                ensureActionRuns("sendContactListNow", processThread);
            }
            else
            {
                // Schedule the contact list send for when the send delay
                // since the last send has passed.
                long delay = mContactListSendDelayMs - msSinceLastSend;
                sLog.debug("Schedule contact list send in ", delay, "ms");
                WISPACancellableRunnable runnable = new WISPACancellableRunnable(
                        () ->
                        {
                            sLog.debug(delay, "ms timer has popped - sending contact list now.");
                            sendContactListNow();
                        });
                ensureActionRunsWithDelay("sendContactListWithDelay", runnable, delay);
            }
        }
    }

    /**
     * Create a WISPA Contact List from a List of MetaContact
     * @param metaContactList to create with
     * @return new Contacts.ContactList
     */
    private static Contacts.ContactList createWISPAContactList(
            List<MetaContact> metaContactList)
    {
        Contacts.ContactList.Builder list = Contacts.ContactList.newBuilder();
        for (MetaContact metaContact : metaContactList)
        {
            // We send the avatar with the contact list to be more efficient.
            list.addContact(createWISPAContact(metaContact, true));
        }
        return list.build();
    }

    /**
     * Create a standard WISPA Contact from a MetaContact
     * @param metaContact which we are creating a WISPA Contact from
     * @param includeAvatar whether to include avatar data or not
     * @return WISPA Contact
     */
    private static Contacts.Contact createWISPAContact(MetaContact metaContact,
                                                       boolean includeAvatar)
    {
        Contacts.Contact.Builder contact = Contacts.Contact.newBuilder()
            .setUid(getUID(metaContact))
            .setIdentity(getIdentity(metaContact, includeAvatar))
            .addAllPhone(getPhoneNumbers(metaContact)) // Takes a List<Telephony.PhoneNumber> for a batch update
            .addAllPostal(getPostalAddresses(metaContact))
            .addAllEmail(getEmailAddresses(metaContact))
            .setIsFavourite(getIsFavourite(metaContact))
            .setNotifyWhenAvailable(getNwa(metaContact))
            .setTypes(getContactTypes(metaContact))
            .setIsTyping(getTypingState(metaContact));

        // Set a presence for this contact.
        Presence.Status presence = getPresence(metaContact);
        if (presence != null)
        {
            contact.setPresence(presence);
        }

        // Set primary IM address for this contact.
        Messaging.ChatAddress im = getIm(metaContact);
        if (im != null)
        {
            contact.setIm(im);
        }

        // Set primary Microsoft email address for this contact.
        Contacts.EmailAddress microsoftEmail = getMicrosoftEmailAddress(metaContact);
        if (microsoftEmail != null)
        {
            contact.setMicrosoftEmail(microsoftEmail);
        }

        return contact.build();
    }

    /**
     * Create a basic WISPA contact with just a UID
     * @param uid of the contact
     * @return Contacts.Contact with just the UID set
     */
    private static Contacts.Contact createWISPAContactUidOnly(String uid)
    {
        return Contacts.Contact.newBuilder()
            .setUid(uid)
            .build();
    }

    private static String getUID(MetaContact metaContact)
    {
        return metaContact.getMetaUID();
    }

    private static Contacts.Identity getIdentity(MetaContact metaContact,
                                                 boolean includeAvatar)
    {
        Contacts.Identity.Builder identity = Contacts.Identity.newBuilder();
        String firstName = metaContact.getFirstName();
        if (firstName != null)
        {
            identity.setFirstName(firstName);
        }
        String lastName = metaContact.getLastName();
        if (lastName != null)
        {
            identity.setLastName(lastName);
        }
        String nickname = metaContact.getNickname();
        if (nickname != null)
        {
            identity.setNickname(nickname);
        }
        String jobTitle = metaContact.getJobTitle();
        if (jobTitle != null)
        {
            identity.setJobTitle(jobTitle);
        }
        String organisation = metaContact.getOrganisation();
        if (organisation != null)
        {
            identity.setOrganisation(organisation);
        }
        if (includeAvatar)
        {
            // This is null when the contact has no avatar, and then the picture is left unset.
            ByteString avatarBytes = getAvatar(metaContact);
            if (avatarBytes != null)
            {
                identity.setProfilePicture(avatarBytes);
            }
        }
        return identity.build();
    }

    private static ByteString getAvatar(MetaContact metaContact)
    {
        BufferedImageFuture avatar = metaContact.getAvatar(true);
        ByteString avatarBytes = null;
        if (avatar != null)
        {
            // The protobuf field carries the Base64 text bytes, not the raw image bytes.
            avatarBytes = ByteString.copyFrom(
                    Base64.encode(avatar.getBytes()));
        }
        return avatarBytes;
    }

    private static Presence.Status getPresence(MetaContact metaContact)
    {
        // Build all the presence data in the status.
        Presence.Status.Builder status = Presence.Status.newBuilder();

        // Set lps user state.
        PresenceStatus presence = metaContact.getPresence();
        if (presence != null)
        {
            status.setState(PresenceConverter.convertToProtobuf(presence.getStatus()));
        }
        else
        {
            // We can't set the state, so return here.
            return null;
        }

        // Set lps custom message.
        String customMessage = metaContact.getCustomStatus();
        if (customMessage != null)
        {
            status.setCustomStatus(customMessage);
        }

        return status.build();
    }

    private static Messaging.ChatAddress getIm(MetaContact metaContact)
    {
        Messaging.ChatAddress.Builder address = Messaging.ChatAddress.newBuilder();

        String imAddress = metaContact.getIMAddress();

        return imAddress != null ? address.setValue(imAddress).build() : null;
    }

    private static List<Telephony.PhoneNumber> getPhoneNumbers(
            MetaContact metaContact)
    {
        List<Telephony.PhoneNumber> numbers = new ArrayList<>();
        for (ServerStoredDetails.GenericDetail numberDetail : metaContact.getPhoneNumberDetails())
        {
            String phoneNumber = (String)numberDetail.getDetailValue();
            // Use local or E.164 formatting for the number if possible.
            String formattedNumber = sPhoneNumberUtilsService.formatNumberToLocalOrE164(phoneNumber);

            Telephony.PhoneNumberType phoneNumberType;
            if (numberDetail instanceof ServerStoredDetails.WorkPhoneDetail)
            {
                phoneNumberType = Telephony.PhoneNumberType.WORK_NUMBER;
            }
            else if (numberDetail instanceof ServerStoredDetails.MobilePhoneDetail)
            {
                phoneNumberType = Telephony.PhoneNumberType.MOBILE_NUMBER;
            }
            else if (numberDetail instanceof PersonalContactDetails.HomePhoneDetail)
            {
                phoneNumberType = Telephony.PhoneNumberType.HOME_NUMBER;
            }
            else if (numberDetail instanceof PersonalContactDetails.OtherPhoneDetail)
            {
                phoneNumberType = Telephony.PhoneNumberType.OTHER_NUMBER;
            }

            else if (numberDetail instanceof ServerStoredDetails.FaxDetail)
            {
                phoneNumberType = Telephony.PhoneNumberType.FAX_NUMBER;
            }
            else
            {
                sLog.warn("Phone number type not recognised, setting to other");
                phoneNumberType = Telephony.PhoneNumberType.OTHER_NUMBER;
            }

            numbers.add(
                    Telephony.PhoneNumber.newBuilder().setValue(formattedNumber).setType(phoneNumberType).build());
        }
        return numbers;
    }

    private static Contacts.ContactType getContactTypes(MetaContact metaContact)
    {
        return Contacts.ContactType.newBuilder()
                .setTypeBGContact(metaContact.getBGContact() != null)
                .setTypeIMContact(metaContact.getIMContact() != null)
                .setTypePersonalContact(metaContact.getPersonalContact() != null)
                .build();
    }

    private static boolean getTypingState(MetaContact metaContact) { return metaContact.isTyping(); }

    private static List<Contacts.PostalAddress> getPostalAddresses(
            MetaContact metaContact)
    {
        List<String> workAddressLines = metaContact.getWorkAddress();
        Contacts.PostalAddress.Builder workAddress = Contacts.PostalAddress
            .newBuilder()
            .setType(Contacts.PostalAddressType.WORK_ADDRESS);
        // The address lists are iterated directly, so getWorkAddress and getHomeAddress must not
        // return null. Null or empty lines are skipped.
        for (String line : workAddressLines)
        {
            if (!StringUtils.isNullOrEmpty(line))
            {
                // Set the whole array of lines.
                workAddress.addLine(line);
            }
        }

        List<String> homeAddressLines = metaContact.getHomeAddress();
        Contacts.PostalAddress.Builder homeAddress = Contacts.PostalAddress
            .newBuilder()
            .setType(Contacts.PostalAddressType.HOME_ADDRESS);
        for (String line : homeAddressLines)
        {
            if (!StringUtils.isNullOrEmpty(line))
            {
                homeAddress.addLine(line);
            }
        }

        List<Contacts.PostalAddress> addresses = new ArrayList<>();
        // An address with no remaining lines is left out entirely.
        if (workAddress.getLineCount() > 0)
        {
            addresses.add(workAddress.build());
        }
        if (homeAddress.getLineCount() > 0)
        {
            addresses.add(homeAddress.build());
        }

        return addresses;
    }

    private static List<Contacts.EmailAddress> getEmailAddresses(MetaContact metaContact)
    {
        List<Contacts.EmailAddress> emails = new ArrayList<>();
        for (String email : metaContact.getEmails())
        {
            if (email != null)
            {
                emails.add(Contacts.EmailAddress.newBuilder().setAddress(email).build());
            }
        }

        return emails;
    }

    private static Contacts.EmailAddress getMicrosoftEmailAddress(MetaContact metaContact)
    {
        String email = metaContact.getMicrosoftEmail();

        if (!StringUtils.isNullOrEmpty(email))
        {
            Contacts.EmailAddress.Builder emailAddress = Contacts.EmailAddress
                .newBuilder();

            emailAddress.setAddress(email);

            return emailAddress.build();
        }

        return null;
    }

    private static boolean getIsFavourite(MetaContact metaContact)
    {
        return metaContact.isFavourite();
    }

    private static boolean getNwa(MetaContact metaContact)
    {
        // Contacts built before services register report NWA as false.
        if (null == sNwaService)
        {
            sLog.debug("No NotifyWhenAvailableService - return false");
            return false;
        }
        // getIMContact() may be null for non-IM contacts. That null is passed to
        // isContactBeingWatched.
        return sNwaService.isContactBeingWatched(metaContact.getIMContact());
    }

    /**
     * Sanitise a Contacts.Contact to remove personal data for logging.
     * @param contact The contact potentially containing personal data
     * @return The sanitised Contact stripped of personal data
     */
    public static String sanitiseWispaContactForLogging(Contacts.Contact contact)
    {
        String workAddress = "";
        String homeAddress = "";
        String workNumber = "";
        String homeNumber = "";
        String otherNumber = "";
        String mobileNumber = "";
        String faxNumber = "";
        // Redact postal address lines
        for (Contacts.PostalAddress address : contact.getPostalList())
        {
            // Only the last address of each type is kept for logging. Other types are only warned
            // about.
            if ((address.getType() == Contacts.PostalAddressType.WORK_ADDRESS))
            {
                workAddress = address.toString();
            }
            else if ((address.getType() == Contacts.PostalAddressType.HOME_ADDRESS))
            {
                homeAddress = address.toString();
            }
            else
            {
                sLog.warn("Address type not recognised: " + address.getType());
            }
        }

        for (Telephony.PhoneNumber number : contact.getPhoneList())
        {
            // Only the last number of each type is logged.
            switch (number.getType())
            {
                case WORK_NUMBER:
                    workNumber = number.getValue();
                    break;
                case HOME_NUMBER:
                    homeNumber = number.getValue();
                    break;
                case OTHER_NUMBER:
                    otherNumber = number.getValue();
                    break;
                case MOBILE_NUMBER:
                    mobileNumber = number.getValue();
                    break;
                case FAX_NUMBER:
                    faxNumber = number.getValue();
                    break;
                default:
                    sLog.warn("Phone number type not recognised: " + number.getType());
            }
        }

        StringBuilder sanitaryStringBuilder = new StringBuilder();

        sanitaryStringBuilder.append("UID: ").append(contact.getUid());

        Contacts.Identity identity = contact.getIdentity();
        // Protobuf string getters return "" when unset, so isEmpty() tests for "not provided".
        // Each value is hashed with Hasher.logHasher before it is logged.
        if (!identity.getFirstName().isEmpty())
            sanitaryStringBuilder.append(", first name: ").append(Hasher.logHasher(identity.getFirstName()));

        if (!identity.getLastName().isEmpty())
            sanitaryStringBuilder.append(", last name: ").append(Hasher.logHasher(identity.getLastName()));

        if (!identity.getNickname().isEmpty())
            sanitaryStringBuilder.append(", nickname: ").append(Hasher.logHasher(identity.getNickname()));

        // Only the presence of a picture is recorded, never its bytes.
        if (!identity.getProfilePicture().isEmpty())
            sanitaryStringBuilder.append(", profile picture: ").append("<redacted>");

        if (!identity.getJobTitle().isEmpty())
            sanitaryStringBuilder.append(", job title: ").append(Hasher.logHasher(identity.getJobTitle()));

        if (!identity.getOrganisation().isEmpty())
            sanitaryStringBuilder.append(", org: ").append(Hasher.logHasher(identity.getOrganisation()));

        if (!workNumber.isEmpty())
            sanitaryStringBuilder.append(", work number: ").append(Hasher.logHasher(workNumber));

        if (!homeNumber.isEmpty())
            sanitaryStringBuilder.append(", home number: ").append(Hasher.logHasher(homeNumber));

        if (!mobileNumber.isEmpty())
            sanitaryStringBuilder.append(", mobile number: ").append(Hasher.logHasher(mobileNumber));

        if (!otherNumber.isEmpty())
            sanitaryStringBuilder.append(", other number: ").append(Hasher.logHasher(otherNumber));

        if (!faxNumber.isEmpty())
            sanitaryStringBuilder.append(", fax number: ").append(Hasher.logHasher(faxNumber));

        if (!contact.getIm().getValue().isEmpty())
            sanitaryStringBuilder.append(", im address: ").append(Hasher.logHasher(contact.getIm().getValue()));

        if (!workAddress.isEmpty())
            sanitaryStringBuilder.append(", work address: ").append(Hasher.logHasher(workAddress));

        if (!homeAddress.isEmpty())
            sanitaryStringBuilder.append(", home address: ").append(Hasher.logHasher(homeAddress));

        // Only print the first two emails.
        if (contact.getEmailCount() > 0)
        {
            // toString() of the whole message is hashed, so the hash covers the field formatting
            // as well as the address.
            String email1 = contact.getEmailList().get(0).toString();
            sanitaryStringBuilder.append(", email1: ").append(Hasher.logHasher(email1));
            if (contact.getEmailCount() > 1)
            {
                String email2 = contact.getEmailList().get(1).toString();
                sanitaryStringBuilder.append(", email2: ").append(Hasher.logHasher(email2));
            }
        }

        // This checks that the required fields are set. A missing presence gives the default
        // instance, and the result follows from that.
        if (contact.getPresence().isInitialized())
        {
            sanitaryStringBuilder.append(", presence state: ").append(contact.getPresence().getState().toString());

            String customStatus = contact.getPresence().getCustomStatus();
            if (!customStatus.isEmpty())
                sanitaryStringBuilder.append(", custom status is set");
        }

        if (contact.getTypes().getTypeBGContact())
            sanitaryStringBuilder.append(", type BG contact");

        if (contact.getTypes().getTypeGroupContact())
            sanitaryStringBuilder.append(", type Group contact");

        if (contact.getTypes().getTypeIMContact())
            sanitaryStringBuilder.append(", type IM contact");

        if (contact.getTypes().getTypePersonalContact())
            sanitaryStringBuilder.append(", type Personal contact");

        sanitaryStringBuilder.append(", is favourite: ").append(contact.getIsFavourite())
                .append(", notify when available: ").append(contact.getNotifyWhenAvailable())
                .append(", is typing: ").append(contact.getIsTyping());

        // Line breaks are removed so one contact stays on one log line and cannot start a fake
        // entry.
        return sanitaryStringBuilder
                .toString()
                .replaceAll("\r", "")
                .replaceAll("\n", "");
    }

    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
        switch (event)
        {
            case MOTION:
                // The log assumes a display contact. For an NWA motion, the UID read here is the
                // default empty value.
                Contacts.ContactsMotion contactsMotion = (Contacts.ContactsMotion)data;
                sLog.wispa("Sending contacts motion with display contact with UID: " +
                        contactsMotion.getDisplayContact().getUid());
                break;
            case DATA:
                // Contact data is logged only in sanitised form, so personal fields appear hashed.
                sLog.wispa("Sending contact data for contact: " + sanitiseWispaContactForLogging((Contacts.Contact)data));
                break;
            case DATA_LIST:
                Contacts.ContactList contactList = (Contacts.ContactList)data;
                sLog.wispa("Sending contacts list of size: " + contactList.getContactList().size());
                break;
            case DELETED:
                Contacts.Contact contact = (Contacts.Contact)data;
                sLog.wispa("Sending deleted contact with UID: " + contact.getUid());
                break;
            default:
                sLog.error("Unknown contacts wispa action: " + event);
                break;
        }
    }

}

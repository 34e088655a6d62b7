package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.MessageLite;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.MessageHelper;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Abstract class for WISPA namespace handlers.
 * Actions that cannot be run yet are queued until processQueuedActions() is
 * called, and events sent while the WISPA client is unavailable are queued
 * until the client registers on the namespace.
 *
 *       - NamespaceHandler.ensureActionRuns()
 *       - NamespaceHandler.ensureActionRunsWithDelay()
 *       - NamespaceHandler.sendEvent()
 */
public abstract class NamespaceHandler
{
    private static final Logger sLog = Logger.getLogger(NamespaceHandler.class);

    protected final AbstractAPIConnector mConnector;

    /*
    mQueuedActions list contains actions that can not be run immediately because
    canRunActions() returned false.
    They are run when processQueuedActions() is called and actions can be run.
     */
    @VisibleForTesting
    ConcurrentLinkedQueue<QueuedAction> mQueuedActions;
    protected ThreadingService mThreadingService;

    /*
    This list is used when we make a call with sendEvent(), but the WISPA client
    for the namespace is not available or its channel is not open.
     */
    @VisibleForTesting
    ConcurrentLinkedQueue<QueuedAction> mQueuedWISPAActions;

    public NamespaceHandler(AbstractAPIConnector connector)
    {
        mQueuedActions = new ConcurrentLinkedQueue<>();
        mQueuedWISPAActions = new ConcurrentLinkedQueue<>();
        mConnector = connector;

        // Set up Threading service
        mThreadingService = WISPAActivator.getThreadingService();

        addWispaEventListeners();
    }

    /**
     * Should return true if timers and long running tasks can be run.
     *
     * If an action cannot be run yet due to app launch mode limits
     * then this should return false.
     */
    protected abstract boolean canRunActions();

    /**
     * Runs an action if possible, if not queues it for a later date using the
     * given name.
     *
     * @param name thread name
     * @param thread process to interact with the back end
     */
    protected void ensureActionRuns(String name, WISPAProcessThread thread)
    {
        sLog.entry();
        if (canRunActions()) {
            sLog.debug("Schedule immediate WISPA thread: ", name);
            // When actions can run, the thread is handed to the threading service at once. Nothing
            // is added to mQueuedActions, so a later processQueuedActions() does not submit it a
            // second time.
            mThreadingService.submit(name, thread);
        } else {
            sLog.debug("Queue WISPA thread: ", name);
            // The lambda captures name and thread, so submission is deferred until
            // processQueuedActions() polls this entry. Entries keep the order in which they were
            // added.
            mQueuedActions.add(() -> mThreadingService.submit(name, thread));
        }
        sLog.exit();
    }

    /**
     * Run a task after a delay, if possible.
     * Otherwise queue it.
     *
     * NOTE: queued objects will not be scheduled until the processQueuedActions()
     * method is called.
     *
     * @param name task name
     * @param task runnable to run
     * @param delay delay in ms to run
     */
    protected void ensureActionRunsWithDelay(String name, WISPACancellableRunnable task, long delay)
    {
        sLog.entry();
        if (canRunActions()) {
            sLog.debug("Schedule task: ", name, ", with delay: ", delay, " ms");
            mThreadingService.schedule(name, task, delay);
        } else {
            sLog.debug("Queue task: ", name, ", with delay: ", delay, " ms");
            // The delay starts when the queued entry is processed, not when it was queued. A 500
            // ms delay queued at launch therefore fires 500 ms after processQueuedActions() runs.
            mQueuedActions.add(() -> mThreadingService.schedule(name, task, delay));
        }
        sLog.exit();
    }

    /**
     * Run any queued actions that couldn't be run up to this point.
     * If it can't run queued actions yet, return without running.
     */
    protected void processQueuedActions()
    {
        // If actions still cannot run, the queue is left untouched. A later call can drain it.
        if (canRunActions()) {
            // The queue is drained with poll() rather than by iterating it. Each entry is removed
            // before it runs, and an entry added while draining is still picked up by this loop.
            QueuedAction action = mQueuedActions.poll();
            while (action != null) {
                action.process();
                action = mQueuedActions.poll();
            }
        }
    }

    /**
     * Send an event to WISPA.
     * If client is not available, store for later, see processQueuedWISPAActions()
     *
     * @param wispaAction The action being sent.
     * @param data The data to send.
     */
    protected void sendEvent(WISPAAction wispaAction, MessageLite data)
    {
        final WISPANamespace namespace = getNamespace();
        final String name = namespace.toString() + " - " + wispaAction.toString();
        // The namespace and data are captured now. A queued event is sent later with exactly these
        // values.
        final WISPAProcessThread thread = new WISPAProcessThread(() ->
                mConnector.sendEvent(namespace, wispaAction, data));
        if (isWispaAvailable()) {
            sLog.debug("Schedule immediate WISPA thread: ", name);
            mThreadingService.submit(name, thread);
        } else {
            // Queue WISPA Action for later, most notably used for calls called
            // before namespace connection from the Electron end
            sLog.debug("Queue WISPA thread: ", name);
            // Queued events are submitted from processQueuedWISPAActions(), which
            // handleRegister() calls once a client registers. It is called here too, in case a
            // client registered and drained the queue before this event was added.
            mQueuedWISPAActions.add(() -> mThreadingService.submit(name, thread));
            processQueuedWISPAActions();
        }
    }

    private boolean isWispaAvailable()
    {
        // Can check if channel is available, if namespace has been registered with front end
        return mConnector.getClient(getNamespace()) != null &&
                mConnector.getClient(getNamespace()).isChannelOpen();
    }

    /**
     * Sends any WISPA actions that have been queued up, if the WISPA client
     * is available.
     */
    protected void processQueuedWISPAActions() {
        if (isWispaAvailable()) {
            // The size is read before polling, so it reports the whole backlog at this moment.
            sLog.debug("Sending " + mQueuedWISPAActions.size() +
                    " queued WISPA actions for namespace: ", getNamespace().name());
            QueuedAction action = mQueuedWISPAActions.poll();
            while (action != null) {
                try {
                    // Each queued event waits 5 ms before it is submitted, so n queued events add
                    // about 5n ms to this call. For example, 20 events add about 100 ms. An
                    // interrupt only shortens that wait, and sending continues.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                }
                sLog.debug("Sending queued WISPA action, " + mQueuedWISPAActions.size() + " more left");
                action.process();
                action = mQueuedWISPAActions.poll();
            }
        }
    }

    /**
     *  Get the WISPA namespace being handled
     */
    public abstract WISPANamespace getNamespace();

    void addWispaEventListeners() {
        sLog.wispa("Adding WISPA event listeners");
        // The namespace must exist on the connector before a listener can be attached to it.
        mConnector.ensureHasNamespace(getNamespace());
        // This is called from the constructor, so getNamespace() runs before subclass fields are
        // initialised. Overrides must not rely on instance state.
        mConnector.addEventListener(getNamespace(), WISPAAction.REGISTER, this::handleRegister);
    }

    public void removeListeners() {
        sLog.wispa("Removing WISPA event listeners");
        mConnector.removeEventListener(getNamespace(), WISPAAction.REGISTER);
    }

    void handleRegister(SocketIOClient client, MultiTypeArgs multiTypeArgs, AckRequest ackSender) {
        // The first argument is expected to be a byte array. Any other type throws
        // ClassCastException before the client is stored.
        final byte[] data = (byte[]) multiTypeArgs.get(0);
        sLog.debug("Client asked to register on namespace " + getNamespace() + ", data was "
                + Arrays.toString(MessageHelper.unwrapData(data)));
        // The client is stored before the ack and the queue drain. This lets isWispaAvailable()
        // pass inside processQueuedWISPAActions().
        mConnector.setClient(getNamespace(), client);
        ackSender.sendAckData(getNamespace().getRegisterMessage());
        processQueuedWISPAActions();
    }

    /**
     * Logs for specific namespace.
     * Convenience method for logging association between sent WISPA action and data.
     *
     * This is used for logging WISPA information, debugging should be handled
     * by implementing classes.
     */
    public abstract void logMessage(WISPAAction action, MessageLite data);

    interface QueuedAction {
        void process();
    }
}

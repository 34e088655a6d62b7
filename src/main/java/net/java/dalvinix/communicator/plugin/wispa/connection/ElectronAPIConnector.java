/*
 * Runs the socket.io server that the Electron front end connects to, and keeps for each namespace
 * the handler that serves it and the client it sends to. One instance exists at a time through
 * getOrCreateInstance. start binds the server to the loopback address at the HOSTPORT port and
 * creates twelve handlers, each given this connector, before starting the server; stop removes the
 * handlers' listeners, clears them and stops the server. Outbound messages go through sendEvent,
 * which finds the namespace's client, logs through its handler and sends the protobuf bytes with a
 * rising correlator, while a timer reports Electron down when a disconnect is not followed by a
 * connect within the delay.
 */
package net.java.dalvinix.communicator.plugin.wispa.connection;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;
import com.google.protobuf.MessageLite;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.processing.ActiveCallsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.AnalyticsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.BrandingNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.CallHistoryNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.ContactsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.CoreNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.EventsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.MeetingsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.LdapSearchingNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.MessagingNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.NamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.SettingsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.UserNamespaceHandler;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Serves the WISPA namespaces to the Electron front end over socket.io, on 127.0.0.1 at the
 * port in the HOSTPORT system property, with one handler for each namespace.
 */
public class ElectronAPIConnector extends AbstractAPIConnector
{
    private static final Logger sLog = Logger.getLogger(ElectronAPIConnector.class);

    /**
     * Read as a decimal port in start. Integer.parseInt throws NumberFormatException if it is
     * unset or not a number, so it must be set before start, as the launcher does.
     */
    public static final String HOSTPORT_PROPERTY =
        "net.java.dalvinix.communicator.plugin.wispa.HOSTPORT";

    /**
     * How long the front end may stay disconnected before it is reported down.
     */
    private static final long ELECTRON_DOWN_DELAY_MS = 30000L;

    /**
     * Guarded by the class lock taken by the two static synchronized methods.
     */
    private static ElectronAPIConnector sInstance;

    /**
     * Each sent event takes the next value, the first being 1000000 and the next 1000001. Past
     * Integer.MAX_VALUE it wraps to negative values.
     */
    private final AtomicInteger mCorrelator = new AtomicInteger(1000000);

    /**
     * One client per namespace, and setClient replaces any earlier one. ConcurrentHashMap takes no
     * null keys or values, so setClient with a null client throws NullPointerException.
     */
    private final Map<WISPANamespace, SocketIOClient> mClients = new ConcurrentHashMap<>();

    /**
     * Filled by start and emptied by stop, so getHandler returns null outside the span between
     * them.
     */
    private final Map<WISPANamespace, NamespaceHandler> mHandlers = new ConcurrentHashMap<>();

    /**
     * A new server is built on each start.
     */
    private SocketIOServer mServer;

    /**
     * Non-null while a down report is pending or after it has fired. It is read and written only
     * in the synchronized onConnect and onDisconnect.
     */
    private Timer mElectronDownTimer;

    /**
     * Private so instances come only from getOrCreateInstance.
     */
    private ElectronAPIConnector()
    {
    }

    public static synchronized ElectronAPIConnector getOrCreateInstance()
    {
        if (sInstance == null)
        {
            sInstance = new ElectronAPIConnector();
        }
        return sInstance;
    }

    public static synchronized void tearDownSingleton()
    {
        // Only drops the reference. It neither stops the server nor clears the maps, so stop must
        // be called on the instance first, as WISPAActivator.stop does.
        sInstance = null;
    }

    @Override
    public void start()
    {
        Configuration config = new Configuration();
        // Bound to loopback only, so only processes on the same machine can connect.
        config.setHostname("127.0.0.1");
        config.setPort(Integer.parseInt(System.getProperty(HOSTPORT_PROPERTY)));
        mServer = new SocketIOServer(config);
        // A connect from any client cancels a pending down report, whichever namespace it joins.
        mServer.addConnectListener(client -> onConnect());
        mServer.addDisconnectListener(this::onDisconnect);

        // Handlers are created after mServer exists and before it starts, so a handler that sets
        // up namespaces or listeners through this connector while being built finds a server to
        // act on.
        mHandlers.put(WISPANamespace.ANALYTICS, new AnalyticsNamespaceHandler(this));
        mHandlers.put(WISPANamespace.CONTACTS, new ContactsNamespaceHandler(this));
        mHandlers.put(WISPANamespace.CORE, new CoreNamespaceHandler(this));
        mHandlers.put(WISPANamespace.EVENTS, new EventsNamespaceHandler(this));
        mHandlers.put(WISPANamespace.BRANDING, new BrandingNamespaceHandler(this));
        mHandlers.put(WISPANamespace.CALL_HISTORY, new CallHistoryNamespaceHandler(this));
        mHandlers.put(WISPANamespace.MEETINGS, new MeetingsNamespaceHandler(this));
        mHandlers.put(WISPANamespace.MESSAGING, new MessagingNamespaceHandler(this));
        mHandlers.put(WISPANamespace.LDAP_SEARCHING, new LdapSearchingNamespaceHandler(this));
        mHandlers.put(WISPANamespace.SETTINGS, new SettingsNamespaceHandler(this));
        mHandlers.put(WISPANamespace.USER, new UserNamespaceHandler(this));
        mHandlers.put(WISPANamespace.ACTIVE_CALLS, new ActiveCallsNamespaceHandler(this));

        mServer.start();
        sLog.info("Serving WISPA on 127.0.0.1:", config.getPort());
    }

    @Override
    public void stop()
    {
        // Listeners are removed while the handlers are still in the map, before the map is cleared
        // and the server stopped.
        for (NamespaceHandler handler : mHandlers.values())
        {
            handler.removeListeners();
        }
        mHandlers.clear();
        mServer.stop();
    }

    /**
     * Synchronized with onDisconnect so cancelling and creating the timer cannot interleave.
     */
    private synchronized void onConnect()
    {
        if (mElectronDownTimer != null)
        {
            mElectronDownTimer.cancel();
            mElectronDownTimer = null;
        }
    }

    /**
     * Electron is reported down if it stays away; one timer runs however many disconnects come.
     */
    private synchronized void onDisconnect(SocketIOClient client)
    {
        // For example, if three clients disconnect within a few seconds, the first schedules the
        // report and the next two see the field set and do nothing. After the report fires the
        // field stays set, so no new timer starts until a connect clears it.
        if (mElectronDownTimer == null)
        {
            // A daemon timer, so a pending report does not keep the JVM alive.
            mElectronDownTimer = new Timer("ElectronDownTimer", true);
            mElectronDownTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // The client captured is the one whose disconnect started the timer, so the
                    // log shows whether its channel is open at the moment of reporting.
                    sLog.error("No communication from Electron, channel open: ",
                               client.isChannelOpen());
                    WISPAActivator.getAnalyticsService().onEvent(AnalyticsEventType.ELECTRON_DOWN);
                }
            }, ELECTRON_DOWN_DELAY_MS);
        }
    }

    @Override
    public void ensureHasNamespace(WISPANamespace namespace)
    {
        // Namespaces are named by the enum's toString, and the check makes repeated calls
        // harmless.
        if (mServer.getNamespace(namespace.toString()) == null)
        {
            mServer.addNamespace(namespace.toString());
        }
    }

    @Override
    public void addEventListener(WISPANamespace namespace,
                                 WISPAAction action,
                                 MultiTypeEventListener listener)
    {
        SocketIONamespace ioNamespace = mServer.getNamespace(namespace.toString());
        // The listener receives a byte array and an int, the same shape sendEvent sends: protobuf
        // bytes and a correlator. The namespace must already have been created, for example with
        // ensureHasNamespace, before listeners are added.
        ioNamespace.addMultiTypeEventListener(action.toString(), listener, byte[].class, int.class);
    }

    @Override
    public void removeEventListener(WISPANamespace namespace, WISPAAction action)
    {
        // Removes every listener on that event name in the namespace, not just one.
        mServer.getNamespace(namespace.toString()).removeAllListeners(action.toString());
    }

    @Override
    public SocketIOClient getClient(WISPANamespace namespace)
    {
        return mClients.get(namespace);
    }

    @Override
    public void setClient(WISPANamespace namespace, SocketIOClient client)
    {
        mClients.put(namespace, client);
    }

    @Override
    public void sendEvent(WISPANamespace namespace, WISPAAction action, MessageLite message)
    {
        SocketIOClient client = getClient(namespace);
        if (client == null)
        {
            // With no client yet on that namespace, the message is dropped after a warning and is
            // not queued.
            sLog.warn("No client on namespace ", namespace, " for ", action);
            return;
        }
        // No handler while the connector (re)starts: nothing to log the message with.
        NamespaceHandler handler = getHandler(namespace);
        if (handler != null)
        {
            handler.logMessage(action, message);
        }
        // The payload is the message's protobuf bytes, tagged with the next correlator value.
        client.sendEvent(action.toString(), message.toByteArray(), mCorrelator.getAndIncrement());
    }

    @Override
    public NamespaceHandler getHandler(WISPANamespace namespace)
    {
        return mHandlers.get(namespace);
    }
}

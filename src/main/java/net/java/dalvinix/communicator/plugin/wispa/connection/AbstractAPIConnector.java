package net.java.dalvinix.communicator.plugin.wispa.connection;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;
import com.google.protobuf.MessageLite;

import net.java.dalvinix.communicator.plugin.wispa.processing.NamespaceHandler;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;

/**
 * The connection to the front end, as the namespace handlers use it.
 */
public abstract class AbstractAPIConnector
{
    /**
     * Creates the handlers that getHandler returns; stop removes them again.
     */
    public abstract void start();

    public abstract void stop();

    /**
     * Create the namespace on the server if it is not there yet.
     */
    public abstract void ensureHasNamespace(WISPANamespace namespace);

    /**
     * Listen for the action's event on the namespace.
     */
    public abstract void addEventListener(WISPANamespace namespace,
                                          WISPAAction action,
                                          MultiTypeEventListener listener);

    /**
     * Removes every listener on the action's event, not only one.
     */
    public abstract void removeEventListener(WISPANamespace namespace, WISPAAction action);

    /**
     * @return the client registered on the namespace, or null
     */
    public abstract SocketIOClient getClient(WISPANamespace namespace);

    /**
     * One client per namespace: a later call replaces the client set before.
     */
    public abstract void setClient(WISPANamespace namespace, SocketIOClient client);

    /**
     * Send the message to the client registered on the namespace.
     */
    public abstract void sendEvent(WISPANamespace namespace, WISPAAction action, MessageLite message);

    /**
     * @return the handler of the namespace, or null
     */
    public abstract NamespaceHandler getHandler(WISPANamespace namespace);
}

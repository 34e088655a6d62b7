/*
 * A namespace as seen by server code: its name, broadcast operations for all its clients or for
 * one or more rooms, the client collection and lookup by UUID, registration of auth token
 * listeners, and the listener methods inherited from ClientListeners.
 */
package com.corundumstudio.socketio;

import com.corundumstudio.socketio.listener.ClientListeners;

import java.util.Collection;
import java.util.UUID;

public interface SocketIONamespace extends ClientListeners {

    String getName();
    
    BroadcastOperations getBroadcastOperations();

    BroadcastOperations getRoomOperations(String room);

    BroadcastOperations getRoomOperations(String... rooms);

    Collection<SocketIOClient> getAllClients();

    SocketIOClient getClient(UUID uuid);

    /**
     * Add an AuthTokenListener to be able to authorize connection.
     */
    void addAuthTokenListener(AuthTokenListener authTokenListener);

}

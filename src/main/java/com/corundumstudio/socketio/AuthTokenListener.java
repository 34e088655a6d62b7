/*
 * Callback that maps a client's auth token and its client to an AuthTokenResult.
 */
package com.corundumstudio.socketio;

public interface AuthTokenListener {

    AuthTokenResult getAuthTokenResult(Object authToken, SocketIOClient client);
    
}

// Stands in for the host: which of its connections are down.
package net.java.dalvinix.communicator.service.commportal;

public class ConnectionState
{
    public final boolean callsDisconnected;

    public final boolean chatDisconnected;

    public ConnectionState(boolean callsDisconnected, boolean chatDisconnected)
    {
        this.callsDisconnected = callsDisconnected;
        this.chatDisconnected = chatDisconnected;
    }

    @Override
    public String toString()
    {
        return "calls disconnected: " + callsDisconnected + ", chat disconnected: " + chatDisconnected;
    }
}

// Stands in for the host: its loader of the call history kept on the network, a server that isn't here.
package net.java.dalvinix.communicator.impl.callhistory.network;

import net.java.dalvinix.communicator.util.Logger;

public class NetworkCallHistoryDataHandler
{
    private static final Logger sLog = Logger.getLogger(NetworkCallHistoryDataHandler.class);

    /**
     * Would fetch the call history from the network; there is no server here, so nothing is added.
     */
    public void loadNetworkCallHistory()
    {
        sLog.info("No network call history server: nothing loaded");
    }
}

// Stands in for the host: the file transfers and requests under way, by id.
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActiveFileTransferStore
{
    private static final Map<String, Object> sTransfers = new ConcurrentHashMap<>();

    /**
     * @return the FileTransfer or IncomingFileTransferRequest with that id, or null
     */
    public static Object getFileTransferByID(String id)
    {
        return sTransfers.get(id);
    }

    public static void put(String id, Object transfer)
    {
        sTransfers.put(id, transfer);
    }

    public static void remove(String id)
    {
        sTransfers.remove(id);
    }
}

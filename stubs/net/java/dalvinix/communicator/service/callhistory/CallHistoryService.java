// Stands in for the host: its call history service.
package net.java.dalvinix.communicator.service.callhistory;

import java.util.Collection;

import net.java.dalvinix.communicator.impl.callhistory.network.NetworkCallHistoryDataHandler;
import net.java.dalvinix.communicator.service.callhistory.event.CallHistoryChangeListener;

/**
 * The history of calls, with listeners told of the records added, changed and removed.
 */
public interface CallHistoryService
{
    /**
     * @param count how many of the latest records, or -1 for all
     * @return the latest records, the newest first
     */
    Collection<CallRecord> findLast(int count);

    /**
     * @return the record with the uid, or null
     */
    CallRecord findByUid(String uid);

    /**
     * Saves the record's attention flag, and tells the listeners the record changed.
     */
    void updateAttentionState(CallRecord record);

    void addCallHistoryChangeListener(CallHistoryChangeListener listener);

    void removeCallHistoryChangeListener(CallHistoryChangeListener listener);

    /**
     * @return what loads the call history kept on the network
     */
    NetworkCallHistoryDataHandler getNetworkCallHistoryHandler();
}

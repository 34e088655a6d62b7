// Stands in for the host: a listener to its call history.
package net.java.dalvinix.communicator.service.callhistory.event;

import java.util.HashMap;

import net.java.dalvinix.communicator.service.callhistory.CallRecord;

public interface CallHistoryChangeListener
{
    /**
     * @param transactions each record changed: true if added or changed, false if removed
     */
    void callHistoryChanged(HashMap<CallRecord, Boolean> transactions);
}

// Stands in for the host: its call history service, keeping the records in memory.
package net.java.dalvinix.communicator.impl.callhistory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.impl.callhistory.network.NetworkCallHistoryDataHandler;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.callhistory.CallRecord;
import net.java.dalvinix.communicator.service.callhistory.event.CallHistoryChangeListener;

public class CallHistoryServiceImpl implements CallHistoryService
{
    private final List<CallRecord> mRecords = new ArrayList<>();

    private final List<CallHistoryChangeListener> mListeners = new CopyOnWriteArrayList<>();

    private final NetworkCallHistoryDataHandler mNetworkHandler = new NetworkCallHistoryDataHandler();

    @Override
    public synchronized Collection<CallRecord> findLast(int count)
    {
        List<CallRecord> records = new ArrayList<>(mRecords);
        records.sort(Comparator.comparing(CallRecord::getStartTime).reversed());
        return (count < 0 || count >= records.size()) ? records : records.subList(0, count);
    }

    @Override
    public synchronized CallRecord findByUid(String uid)
    {
        return mRecords.stream().filter(r -> r.getUid().equals(uid)).findFirst().orElse(null);
    }

    @Override
    public void updateAttentionState(CallRecord record)
    {
        CallRecord saved = findByUid(record.getUid());
        if (saved != null)
        {
            saved.setAttention(record.getAttention());
            fireChanged(saved, true);
        }
    }

    /**
     * Saves a record, as the host does when a call ends, and tells the listeners.
     */
    public void addRecord(CallRecord record)
    {
        synchronized (this)
        {
            mRecords.add(record);
        }
        fireChanged(record, true);
    }

    /**
     * Removes a record, as the host does when the user deletes it, and tells the listeners.
     */
    public void removeRecord(CallRecord record)
    {
        boolean removed;
        synchronized (this)
        {
            removed = mRecords.remove(record);
        }
        if (removed)
        {
            fireChanged(record, false);
        }
    }

    private void fireChanged(CallRecord record, boolean addedOrChanged)
    {
        HashMap<CallRecord, Boolean> transactions = new HashMap<>();
        transactions.put(record, addedOrChanged);
        for (CallHistoryChangeListener listener : mListeners)
        {
            listener.callHistoryChanged(transactions);
        }
    }

    @Override
    public void addCallHistoryChangeListener(CallHistoryChangeListener listener)
    {
        mListeners.add(listener);
    }

    @Override
    public void removeCallHistoryChangeListener(CallHistoryChangeListener listener)
    {
        mListeners.remove(listener);
    }

    @Override
    public NetworkCallHistoryDataHandler getNetworkCallHistoryHandler()
    {
        return mNetworkHandler;
    }
}

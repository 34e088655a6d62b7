// Stands in for the host: a call.
package net.java.dalvinix.communicator.service.protocol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.protocol.event.CallChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallChangeListener;

public abstract class Call
{
    private final String mCallID = UUID.randomUUID().toString();

    private final CallConference mConference = new CallConference();

    private final List<CallPeer> mCallPeers = new CopyOnWriteArrayList<>();

    private final List<CallChangeListener> mCallChangeListeners = new CopyOnWriteArrayList<>();

    private CallState mCallState = CallState.CALL_INITIALIZATION;

    protected Call()
    {
        mConference.addCall(this);
    }

    public String getCallID()
    {
        return mCallID;
    }

    /**
     * @return the conference the call is part of
     */
    public CallConference getConference()
    {
        return mConference;
    }

    public Iterator<CallPeer> getCallPeers()
    {
        return new ArrayList<>(mCallPeers).iterator();
    }

    public void addCallPeer(CallPeer peer)
    {
        mCallPeers.add(peer);
    }

    public CallState getCallState()
    {
        return mCallState;
    }

    /**
     * Sets the state and tells the call change listeners, if it changed.
     */
    public void setCallState(CallState newState)
    {
        CallState oldState = mCallState;
        if (oldState != newState)
        {
            mCallState = newState;
            CallChangeEvent event = new CallChangeEvent(
                this, CallChangeEvent.CALL_STATE_CHANGE, oldState, newState);
            for (CallChangeListener listener : mCallChangeListeners)
            {
                listener.callStateChanged(event);
            }
        }
    }

    public void addCallChangeListener(CallChangeListener listener)
    {
        if (!mCallChangeListeners.contains(listener))
        {
            mCallChangeListeners.add(listener);
        }
    }

    public void removeCallChangeListener(CallChangeListener listener)
    {
        mCallChangeListeners.remove(listener);
    }
}

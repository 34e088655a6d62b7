// Stands in for the host: the far party of a SIP call.
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerListener;

/**
 * Keeps the address, display name and owning call it is given; listeners are stored in
 * copy-on-write lists, but no code here ever notifies them.
 */
public class CallPeerSipImpl implements CallPeer
{
    private final String mAddress;

    private final String mDisplayName;

    private final CallSipImpl mCall;

    private final List<CallPeerListener> mCallPeerListeners = new CopyOnWriteArrayList<>();

    private final List<PropertyChangeListener> mPropertyChangeListeners =
        new CopyOnWriteArrayList<>();

    public CallPeerSipImpl(String address, String displayName, CallSipImpl call)
    {
        mAddress = address;
        mDisplayName = displayName;
        mCall = call;
    }

    @Override
    public Call getCall()
    {
        return mCall;
    }

    @Override
    public String getAddress()
    {
        return mAddress;
    }

    @Override
    public String getDisplayName()
    {
        return mDisplayName;
    }

    @Override
    public void addCallPeerListener(CallPeerListener listener)
    {
        mCallPeerListeners.add(listener);
    }

    @Override
    public void removeCallPeerListener(CallPeerListener listener)
    {
        mCallPeerListeners.remove(listener);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        mPropertyChangeListeners.add(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        mPropertyChangeListeners.remove(listener);
    }
}

// Stands in for the host: the SIP calls, held in memory; there is no SIP server to reach.
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.CallState;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallListener;

public class OperationSetBasicTelephonySipImpl
    implements OperationSetBasicTelephony<ProtocolProviderServiceSipImpl>
{
    private final Map<String, Call> mActiveCalls = new ConcurrentHashMap<>();

    private final List<CallListener> mCallListeners = new CopyOnWriteArrayList<>();

    /**
     * @return the active call with the id, or null
     */
    @Override
    public Call getCall(String callID)
    {
        return callID == null ? null : mActiveCalls.get(callID);
    }

    @Override
    public void addCallListener(CallListener listener)
    {
        if (!mCallListeners.contains(listener))
        {
            mCallListeners.add(listener);
        }
    }

    @Override
    public void removeCallListener(CallListener listener)
    {
        mCallListeners.remove(listener);
    }

    /**
     * What the SIP stack does when a call comes in from the server: the call and its peer are
     * created, and the call listeners hear of it.
     *
     * @return the new call
     */
    public CallSipImpl incomingCall(String peerAddress, String peerDisplayName)
    {
        CallSipImpl call = new CallSipImpl();
        call.addCallPeer(new CallPeerSipImpl(peerAddress, peerDisplayName, call));
        mActiveCalls.put(call.getCallID(), call);
        fireCallEvent(CallEvent.CALL_RECEIVED, call);
        return call;
    }

    /**
     * Answers the peer: its call is in progress.
     */
    public void answerCallPeer(CallPeer peer)
    {
        peer.getCall().setCallState(CallState.CALL_IN_PROGRESS);
    }

    /**
     * Hangs up the peer: its call ends and is no longer active.
     */
    public void hangupCallPeer(CallPeer peer)
    {
        Call call = peer.getCall();
        call.setCallState(CallState.CALL_ENDED);
        mActiveCalls.remove(call.getCallID());
        fireCallEvent(CallEvent.CALL_ENDED, call);
    }

    private void fireCallEvent(int eventID, Call call)
    {
        CallEvent event = new CallEvent(call, eventID);
        for (CallListener listener : mCallListeners)
        {
            if (eventID == CallEvent.CALL_RECEIVED)
            {
                listener.incomingCallReceived(event);
            }
            else
            {
                listener.callEnded(event);
            }
        }
    }
}

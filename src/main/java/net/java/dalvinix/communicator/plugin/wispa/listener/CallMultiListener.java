package net.java.dalvinix.communicator.plugin.wispa.listener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import net.java.dalvinix.communicator.plugin.wispa.processing.ActiveCallsNamespaceHandler;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.CallState;
import net.java.dalvinix.communicator.service.protocol.event.CallChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallChangeListener;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallListener;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerListener;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Hears the calls of a provider, their changes and their peers' changes, and tells the active
 * calls handler which call to push again or to delete. It listens to each call, and to each of
 * its peers, from the call's start to its end.
 */
public class CallMultiListener
    implements CallListener, CallChangeListener, CallPeerListener, PropertyChangeListener
{
    private static final Logger sLog = Logger.getLogger(CallMultiListener.class);

    /**
     * The name of a peer's property that changes when the peer is muted or unmuted.
     */
    private static final String MUTE_PROPERTY_NAME = "Mute";

    private final ActiveCallsNamespaceHandler mHandler;

    public CallMultiListener(ActiveCallsNamespaceHandler handler)
    {
        mHandler = handler;
    }

    @Override
    public void incomingCallReceived(CallEvent event)
    {
        sLog.debug("Incoming call");
        callAdded(event.getSourceCall());
    }

    @Override
    public void outgoingCallCreated(CallEvent event)
    {
        sLog.debug("Outgoing call");
        callAdded(event.getSourceCall());
    }

    /**
     * Listeners go on before the first push, so a change that lands while the call is being pushed
     * brings a second push rather than being lost. Only the peers the call has at this point get
     * listeners.
     */
    private void callAdded(Call call)
    {
        call.addCallChangeListener(this);
        Iterator<CallPeer> peers = call.getCallPeers();
        while (peers.hasNext())
        {
            CallPeer peer = peers.next();
            peer.addCallPeerListener(this);
            peer.addPropertyChangeListener(this);
        }
        mHandler.notifyUpdateCall(call);
    }

    @Override
    public void callEnded(CallEvent event)
    {
        sLog.debug("Call ended");
        // The listeners come off before the call is deleted, so no change event heard after this
        // can push the ended call again.
        Call call = event.getSourceCall();
        call.removeCallChangeListener(this);
        Iterator<CallPeer> peers = call.getCallPeers();
        while (peers.hasNext())
        {
            CallPeer peer = peers.next();
            peer.removeCallPeerListener(this);
            peer.removePropertyChangeListener(this);
        }
        mHandler.notifyDeletedCall(call);

        // The calls left in the conference are pushed again, as they are without this one.
        CallConference conference = event.getCallConference();
        if (conference != null)
        {
            for (Call otherCall : conference.getCalls())
            {
                // The ended call was just deleted; pushing it here would bring it back on the
                // front end.
                if (otherCall != call)
                {
                    mHandler.notifyUpdateCall(otherCall);
                }
            }
        }
    }

    @Override
    public void callStateChanged(CallChangeEvent event)
    {
        // An ended call is deleted when the call ends, not pushed again.
        if (event.getNewValue() != CallState.CALL_ENDED)
        {
            // Every other new state pushes the whole call, state and peers, again.
            mHandler.notifyUpdateCall(event.getSourceCall());
        }
    }

    @Override
    public void peerStateChanged(CallPeerChangeEvent event)
    {
        // The front end holds calls, not peers, so any change to a peer pushes the whole call the
        // peer is in.
        mHandler.notifyUpdateCall(event.getSourceCallPeer().getCall());
    }

    @Override
    public void peerDisplayNameChanged(CallPeerChangeEvent event)
    {
        mHandler.notifyUpdateCall(event.getSourceCallPeer().getCall());
    }

    @Override
    public void peerAddressChanged(CallPeerChangeEvent event)
    {
        mHandler.notifyUpdateCall(event.getSourceCallPeer().getCall());
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Properties other than mute are ignored. The source check also guards the cast, as the
        // event source is typed Object.
        if (MUTE_PROPERTY_NAME.equals(event.getPropertyName())
            && event.getSource() instanceof CallPeer)
        {
            mHandler.notifyUpdateCall(((CallPeer) event.getSource()).getCall());
        }
    }
}

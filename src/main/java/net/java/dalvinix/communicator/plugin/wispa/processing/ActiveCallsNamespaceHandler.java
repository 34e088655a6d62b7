/*
 * Pushes the user's calls to the front end as ActiveCall messages in the ACTIVE_CALLS namespace:
 * DATA with the id, state and peers of a call, or DELETED with its id only. The base constructor
 * hands this handler each SIP provider. One shared CallMultiListener is registered on the basic
 * telephony of every such provider, and it calls back into notifyUpdateCall and notifyDeletedCall
 * as calls start, change and end. Nothing has to arrive before this handler can run actions.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Telephony;

import java.util.Iterator;

import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.listener.CallMultiListener;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Pushes the user's calls to the front end as they start, change and end. The calls are those of
 * the SIP provider, heard through a CallMultiListener on its telephony.
 */
public class ActiveCallsNamespaceHandler extends PPSNamespaceHandler
{
    private static final Logger sLog = Logger.getLogger(ActiveCallsNamespaceHandler.class);

    /**
     * Used both by getNamespace and, through the base class, for every event this handler sends.
     */
    private static final WISPANamespace NAMESPACE = WISPANamespace.ACTIVE_CALLS;

    /**
     * Made with the first provider, which may come while the base constructor runs; so it has no
     * initialiser, which would run after the base constructor and drop it.
     */
    private CallMultiListener mCallListener;

    public ActiveCallsNamespaceHandler(AbstractAPIConnector connector)
    {
        // SIP is the only protocol whose providers are passed on; providers registered before this
        // call are replayed from inside the base constructor.
        super(connector, new String[]{"SIP"});
    }

    /**
     * Pushes the call as it is now.
     */
    public void notifyUpdateCall(Call call)
    {
        sLog.debug("Update call ", call.getCallID());
        // The call id is what ties a later DELETED message to this DATA message. The state is sent
        // as the text of the CallState.
        Telephony.ActiveCall.Builder activeCall = Telephony.ActiveCall.newBuilder()
            .setId(call.getCallID())
            .setState(call.getCallState().toString());
        Iterator<CallPeer> peers = call.getCallPeers();
        while (peers.hasNext())
        {
            CallPeer peer = peers.next();
            Telephony.ActiveCallPeer.Builder activePeer = Telephony.ActiveCallPeer.newBuilder();
            // Protobuf string setters do not take null, so a peer with no address or display name
            // leaves that field unset instead of failing.
            if (peer.getAddress() != null)
            {
                activePeer.setAddress(peer.getAddress());
            }
            if (peer.getDisplayName() != null)
            {
                activePeer.setDisplayName(peer.getDisplayName());
            }
            // Peers are added in the order the call's iterator gives them.
            activeCall.addPeer(activePeer);
        }
        sendEvent(WISPAAction.DATA, activeCall.build());
    }

    /**
     * Tells the front end the call is gone, by its id.
     */
    public void notifyDeletedCall(Call call)
    {
        sLog.debug("Delete call ", call.getCallID());
        // A deletion carries only the id, which is enough for the front end to match the call it
        // already has.
        sendEvent(WISPAAction.DELETED,
                  Telephony.ActiveCall.newBuilder().setId(call.getCallID()).build());
    }

    @Override
    void handleProviderAdded(ProtocolProviderService provider)
    {
        OperationSetBasicTelephony<?> telephony =
            provider.getOperationSet(OperationSetBasicTelephony.class);
        if (telephony != null)
        {
            sLog.info("Listening for the calls of ", provider);
            // The listener is created with the first telephony provider and then reused for every
            // later one. Each telephony therefore holds the same instance, which lets
            // handleProviderRemoved remove it by reference.
            if (mCallListener == null)
            {
                mCallListener = new CallMultiListener(this);
            }
            telephony.addCallListener(mCallListener);
        }
    }

    @Override
    void handleProviderRemoved(ProtocolProviderService provider)
    {
        OperationSetBasicTelephony<?> telephony =
            provider.getOperationSet(OperationSetBasicTelephony.class);
        // If no provider with telephony was ever added, the listener is still null and there is
        // nothing to remove.
        if (telephony != null && mCallListener != null)
        {
            sLog.info("No longer listening for the calls of ", provider);
            telephony.removeCallListener(mCallListener);
        }
    }

    @Override
    public void logMessage(WISPAAction action, MessageLite data)
    {
        switch (action)
        {
        case DATA:
        case DELETED:
            // Both actions carry an ActiveCall, so the cast holds for them; only the id is logged.
            sLog.wispa("Sending active call " + action + ": "
                       + ((Telephony.ActiveCall) data).getId());
            break;
        default:
            // Any other action is only logged as an error.
            sLog.error("Unknown active calls wispa action: " + action);
        }
    }

    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    @Override
    protected boolean canRunActions()
    {
        // No service has to arrive first, so this handler is always ready to run actions.
        return true;
    }
}

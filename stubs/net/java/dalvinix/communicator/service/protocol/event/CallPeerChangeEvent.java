// Stands in for the host: a property of a call peer changed, e.g. its display name.
package net.java.dalvinix.communicator.service.protocol.event;

import java.beans.PropertyChangeEvent;

import net.java.dalvinix.communicator.service.protocol.CallPeer;

public class CallPeerChangeEvent extends PropertyChangeEvent
{
    private static final long serialVersionUID = 1L;

    public CallPeerChangeEvent(CallPeer source, String type, Object oldValue, Object newValue)
    {
        super(source, type, oldValue, newValue);
    }

    public CallPeer getSourceCallPeer()
    {
        return (CallPeer) getSource();
    }
}

// Stands in for the host: the far party of a call.
package net.java.dalvinix.communicator.service.protocol;

import java.beans.PropertyChangeListener;

import net.java.dalvinix.communicator.service.protocol.event.CallPeerListener;

public interface CallPeer
{
    Call getCall();

    /**
     * @return the peer's address, e.g. its SIP URI
     */
    String getAddress();

    String getDisplayName();

    void addCallPeerListener(CallPeerListener listener);

    void removeCallPeerListener(CallPeerListener listener);

    /**
     * Listeners of the peer's properties, e.g. "Mute".
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}

// Stands in for the host: hears of the changes of a call peer.
package net.java.dalvinix.communicator.service.protocol.event;

public interface CallPeerListener
{
    void peerStateChanged(CallPeerChangeEvent event);

    void peerDisplayNameChanged(CallPeerChangeEvent event);

    void peerAddressChanged(CallPeerChangeEvent event);
}

// Stands in for the host: a peer of a call in its call history.
package net.java.dalvinix.communicator.service.callhistory;

public interface CallPeerRecord
{
    String getPeerAddress();

    String getDisplayName();
}

// Stands in for the host: hears of the calls of a protocol provider.
package net.java.dalvinix.communicator.service.protocol.event;

public interface CallListener
{
    void incomingCallReceived(CallEvent event);

    void outgoingCallCreated(CallEvent event);

    void callEnded(CallEvent event);
}

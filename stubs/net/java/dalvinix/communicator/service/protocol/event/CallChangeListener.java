// Stands in for the host: hears of the changes of a call.
package net.java.dalvinix.communicator.service.protocol.event;

public interface CallChangeListener
{
    void callStateChanged(CallChangeEvent event);
}

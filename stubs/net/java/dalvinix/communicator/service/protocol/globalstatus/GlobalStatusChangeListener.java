// Stands in for the host: a listener for changes of the user's global status.
package net.java.dalvinix.communicator.service.protocol.globalstatus;

public interface GlobalStatusChangeListener
{
    void onStatusChanged();
}

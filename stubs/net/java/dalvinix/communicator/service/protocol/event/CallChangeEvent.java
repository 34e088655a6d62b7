// Stands in for the host: a property of a call changed, e.g. its state.
package net.java.dalvinix.communicator.service.protocol.event;

import java.beans.PropertyChangeEvent;

import net.java.dalvinix.communicator.service.protocol.Call;

public class CallChangeEvent extends PropertyChangeEvent
{
    private static final long serialVersionUID = 1L;

    public static final String CALL_STATE_CHANGE = "CallState";

    public CallChangeEvent(Call source, String type, Object oldValue, Object newValue)
    {
        super(source, type, oldValue, newValue);
    }

    public Call getSourceCall()
    {
        return (Call) getSource();
    }
}

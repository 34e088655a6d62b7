// Stands in for the host: a call was created, received or ended.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallConference;

public class CallEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    public static final int CALL_INITIATED = 1;

    public static final int CALL_RECEIVED = 2;

    public static final int CALL_ENDED = 3;

    private final CallConference mConference;

    public CallEvent(Call call, int eventID)
    {
        super(call);
        // Kept now: a call that ended may leave its conference.
        mConference = call.getConference();
    }

    public Call getSourceCall()
    {
        return (Call) getSource();
    }

    public CallConference getCallConference()
    {
        return mConference;
    }
}

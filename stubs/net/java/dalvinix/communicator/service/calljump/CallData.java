// Stands in for the host: the data of a call that may be pulled to this device.
package net.java.dalvinix.communicator.service.calljump;

public class CallData
{
    private final String mState;
    private final String mCallerNumber;
    private final String mCallerName;
    private final String mCallID;

    public CallData(String state, String callerNumber, String callerName, String callID)
    {
        mState = state;
        mCallerNumber = callerNumber;
        mCallerName = callerName;
        mCallID = callID;
    }

    public String getCallerNumber()
    {
        return mCallerNumber;
    }

    public String getCallID()
    {
        return mCallID;
    }
}

// Stands in for the host: a call.
package net.java.dalvinix.communicator.service.protocol;

public abstract class Call
{
    private final CallConference mConference = new CallConference();

    /**
     * @return the conference the call is part of
     */
    public CallConference getConference()
    {
        return mConference;
    }
}

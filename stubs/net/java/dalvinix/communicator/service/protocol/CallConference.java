// Stands in for the host: the calls that are joined together in one conference.
package net.java.dalvinix.communicator.service.protocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallConference
{
    private final List<Call> mCalls = new CopyOnWriteArrayList<>();

    void addCall(Call call)
    {
        mCalls.add(call);
    }

    public List<Call> getCalls()
    {
        return List.copyOf(mCalls);
    }
}

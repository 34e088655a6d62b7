// Stands in for the host: a peer of a call in its call history.
package net.java.dalvinix.communicator.impl.callhistory;

import java.util.Date;

import net.java.dalvinix.communicator.service.callhistory.CallPeerRecord;

public class CallPeerRecordImpl implements CallPeerRecord
{
    private final String mPeerAddress;

    private final Date mStartTime;

    private final Date mEndTime;

    private String mDisplayName;

    /**
     * @param peerAddress the peer's address
     * @param startTime when the peer joined the call
     * @param endTime when the peer left it
     */
    public CallPeerRecordImpl(String peerAddress, Date startTime, Date endTime)
    {
        mPeerAddress = peerAddress;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    @Override
    public String getPeerAddress()
    {
        return mPeerAddress;
    }

    @Override
    public String getDisplayName()
    {
        return mDisplayName;
    }

    public void setDisplayName(String displayName)
    {
        mDisplayName = displayName;
    }

    @Override
    public String toString()
    {
        return "peer from " + mStartTime + " to " + mEndTime;
    }
}

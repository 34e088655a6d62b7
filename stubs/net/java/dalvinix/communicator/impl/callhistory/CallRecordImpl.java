// Stands in for the host: a call in its call history.
package net.java.dalvinix.communicator.impl.callhistory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.java.dalvinix.communicator.service.callhistory.CallPeerRecord;
import net.java.dalvinix.communicator.service.callhistory.CallRecord;

public class CallRecordImpl implements CallRecord
{
    private final List<CallPeerRecord> mPeerRecords = new ArrayList<>();

    private String mUid;

    private String mDirection;

    private Date mStartTime;

    private Date mEndTime;

    private int mEndReason;

    private boolean mAttention;

    @Override
    public String getUid()
    {
        return mUid;
    }

    @Override
    public void setUid(String uid)
    {
        mUid = uid;
    }

    @Override
    public String getDirection()
    {
        return mDirection;
    }

    @Override
    public void setDirection(String direction)
    {
        mDirection = direction;
    }

    @Override
    public Date getStartTime()
    {
        return mStartTime;
    }

    @Override
    public void setStartTime(Date startTime)
    {
        mStartTime = startTime;
    }

    @Override
    public Date getEndTime()
    {
        return mEndTime;
    }

    @Override
    public void setEndTime(Date endTime)
    {
        mEndTime = endTime;
    }

    @Override
    public int getEndReason()
    {
        return mEndReason;
    }

    @Override
    public void setEndReason(int endReason)
    {
        mEndReason = endReason;
    }

    @Override
    public boolean getAttention()
    {
        return mAttention;
    }

    @Override
    public void setAttention(boolean attention)
    {
        mAttention = attention;
    }

    @Override
    public List<CallPeerRecord> getPeerRecords()
    {
        return mPeerRecords;
    }
}

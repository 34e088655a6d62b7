// Stands in for the host: a presence status, ordered by its number (the higher, the more available).
package net.java.dalvinix.communicator.service.protocol;

public class PresenceStatus
{
    private final int mStatus;

    private final String mStatusName;

    public PresenceStatus(int status, String statusName)
    {
        mStatus = status;
        mStatusName = statusName;
    }

    public int getStatus()
    {
        return mStatus;
    }

    @Override
    public String toString()
    {
        return mStatusName + " (" + mStatus + ")";
    }
}

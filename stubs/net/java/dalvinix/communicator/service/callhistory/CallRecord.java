// Stands in for the host: a call in its call history.
package net.java.dalvinix.communicator.service.callhistory;

import java.util.Date;
import java.util.List;

/**
 * A call in the history: "in" or "out", its times, how it ended, its peers, and whether it still
 * needs the user's attention.
 */
public interface CallRecord
{
    String getUid();

    void setUid(String uid);

    String getDirection();

    void setDirection(String direction);

    Date getStartTime();

    void setStartTime(Date startTime);

    Date getEndTime();

    void setEndTime(Date endTime);

    int getEndReason();

    void setEndReason(int endReason);

    boolean getAttention();

    void setAttention(boolean attention);

    /**
     * @return the peers of the call, a list that can be added to
     */
    List<CallPeerRecord> getPeerRecords();
}

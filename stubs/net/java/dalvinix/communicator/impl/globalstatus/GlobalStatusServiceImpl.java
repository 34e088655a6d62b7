// Stands in for the host: the user's global status, kept in memory.
package net.java.dalvinix.communicator.impl.globalstatus;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusChangeListener;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusEnum;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;

/**
 * The status is worked out from what the user set: do not disturb over in a meeting over busy
 * over online. Each change is told to the listeners.
 */
public class GlobalStatusServiceImpl implements GlobalStatusService
{
    private final List<GlobalStatusChangeListener> mListeners = new CopyOnWriteArrayList<>();

    private String mCustomStatus = "";

    private boolean mDoNotDisturb;

    private boolean mBusy;

    private boolean mInMeeting;

    @Override
    public synchronized GlobalStatusEnum getGlobalStatus()
    {
        return mDoNotDisturb ? GlobalStatusEnum.DO_NOT_DISTURB :
               mInMeeting ? GlobalStatusEnum.IN_A_MEETING :
               mBusy ? GlobalStatusEnum.BUSY : GlobalStatusEnum.ONLINE;
    }

    @Override
    public synchronized String getCustomStatus()
    {
        return mCustomStatus;
    }

    @Override
    public void setCustomStatus(String customStatus)
    {
        synchronized (this)
        {
            if (Objects.equals(mCustomStatus, customStatus))
            {
                return;
            }
            mCustomStatus = customStatus;
        }
        statusChanged();
    }

    @Override
    public synchronized boolean isDoNotDisturb()
    {
        return mDoNotDisturb;
    }

    @Override
    public void setDoNotDisturbEnabled(boolean enabled)
    {
        synchronized (this)
        {
            if (mDoNotDisturb == enabled)
            {
                return;
            }
            mDoNotDisturb = enabled;
        }
        statusChanged();
    }

    @Override
    public void setBusy(boolean busy)
    {
        synchronized (this)
        {
            if (mBusy == busy)
            {
                return;
            }
            mBusy = busy;
        }
        statusChanged();
    }

    @Override
    public void setInMeeting(boolean inMeeting)
    {
        synchronized (this)
        {
            if (mInMeeting == inMeeting)
            {
                return;
            }
            mInMeeting = inMeeting;
        }
        statusChanged();
    }

    @Override
    public void addStatusChangeListener(GlobalStatusChangeListener listener)
    {
        mListeners.add(listener);
    }

    private void statusChanged()
    {
        for (GlobalStatusChangeListener listener : mListeners)
        {
            listener.onStatusChanged();
        }
    }
}

// Stands in for the host: its sound handler, which plays nothing and keeps whether it is muted.
package net.java.dalvinix.communicator.impl.notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.notification.SoundNotificationHandler;

public class SoundNotificationHandlerImpl implements SoundNotificationHandler
{
    private final List<MuteListener> mListeners = new CopyOnWriteArrayList<>();

    private volatile boolean mMute;

    @Override
    public String getActionType()
    {
        return "SoundAction";
    }

    @Override
    public boolean isMute()
    {
        return mMute;
    }

    /**
     * Keeps the mute, and tells the listeners if it changed.
     */
    @Override
    public void setMute(boolean mute)
    {
        if (mMute != mute)
        {
            mMute = mute;
            for (MuteListener listener : mListeners)
            {
                listener.onMuteChanged(mute);
            }
        }
    }

    @Override
    public void addMuteListener(MuteListener listener)
    {
        mListeners.add(listener);
    }
}

// Stands in for the host: the handler that plays notification sounds, such as ringing.
package net.java.dalvinix.communicator.service.notification;

public interface SoundNotificationHandler extends NotificationHandler
{
    boolean isMute();

    void setMute(boolean mute);

    void addMuteListener(MuteListener listener);

    /**
     * Told when the sounds are muted or unmuted.
     */
    interface MuteListener
    {
        void onMuteChanged(boolean newMute);
    }
}

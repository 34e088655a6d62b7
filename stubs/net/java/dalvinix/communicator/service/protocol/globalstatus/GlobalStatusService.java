// Stands in for the host: the user's own presence over all accounts, as the user sets it.
package net.java.dalvinix.communicator.service.protocol.globalstatus;

public interface GlobalStatusService
{
    GlobalStatusEnum getGlobalStatus();

    /**
     * @return the user's custom status text, empty if none
     */
    String getCustomStatus();

    void setCustomStatus(String customStatus);

    boolean isDoNotDisturb();

    void setDoNotDisturbEnabled(boolean enabled);

    void setBusy(boolean busy);

    void setInMeeting(boolean inMeeting);

    /**
     * The listener is told each time the status or custom status changes.
     */
    void addStatusChangeListener(GlobalStatusChangeListener listener);
}

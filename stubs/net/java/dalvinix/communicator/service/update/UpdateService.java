// Stands in for the host: its update service.
package net.java.dalvinix.communicator.service.update;

public interface UpdateService
{
    void checkForUpdates(boolean isUserTriggered);

    void updateIfAvailable();

    void forceQuitApplication();

    void cancelUpdateDownload();
}

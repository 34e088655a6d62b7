// Stands in for the host: how the download of an update is going.
package net.java.dalvinix.communicator.service.update;

public enum UpdateDownloadState
{
    UPDATE_DOWNLOAD_IN_PROGRESS,
    UPDATE_DOWNLOAD_CANCELLED,
    UPDATE_DOWNLOAD_FAILED,
    UPDATE_VERIFICATION_FAILED
}

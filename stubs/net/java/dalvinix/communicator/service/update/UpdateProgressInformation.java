// Stands in for the host: how far its update service has downloaded an update.
package net.java.dalvinix.communicator.service.update;

public class UpdateProgressInformation
{
    private final long mSize;

    private final long mTransferredSize;

    private final UpdateDownloadState mUpdateDownloadState;

    private final UpdateState mUpdateState;

    public UpdateProgressInformation(long size,
                                     long transferredSize,
                                     UpdateDownloadState updateDownloadState,
                                     UpdateState updateState)
    {
        mSize = size;
        mTransferredSize = transferredSize;
        mUpdateDownloadState = updateDownloadState;
        mUpdateState = updateState;
    }

    public long getSize()
    {
        return mSize;
    }

    public long getTransferredSize()
    {
        return mTransferredSize;
    }

    public UpdateDownloadState getUpdateDownloadState()
    {
        return mUpdateDownloadState;
    }

    public UpdateState getUpdateState()
    {
        return mUpdateState;
    }
}

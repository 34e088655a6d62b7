// Stands in for the host: a file transfer moved on.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.FileTransfer;

public class FileTransferProgressEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final long mTimestamp;

    private final long mProgress;

    public FileTransferProgressEvent(FileTransfer fileTransfer, long timestamp, long progress)
    {
        super(fileTransfer);
        mTimestamp = timestamp;
        mProgress = progress;
    }

    public FileTransfer getFileTransfer()
    {
        return (FileTransfer) getSource();
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    /**
     * @return the bytes transferred so far
     */
    public long getProgress()
    {
        return mProgress;
    }
}

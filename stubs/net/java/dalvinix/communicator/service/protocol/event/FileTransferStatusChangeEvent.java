// Stands in for the host: the status of a file transfer changed (statuses as in FileTransfer).
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.FileTransfer;

public class FileTransferStatusChangeEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final int mOldStatus;

    private final int mNewStatus;

    private final String mReason;

    public FileTransferStatusChangeEvent(FileTransfer fileTransfer, int oldStatus, int newStatus,
                                         String reason)
    {
        super(fileTransfer);
        mOldStatus = oldStatus;
        mNewStatus = newStatus;
        mReason = reason;
    }

    public FileTransfer getFileTransfer()
    {
        return (FileTransfer) getSource();
    }

    public int getOldStatus()
    {
        return mOldStatus;
    }

    public int getNewStatus()
    {
        return mNewStatus;
    }

    public String getReason()
    {
        return mReason;
    }
}

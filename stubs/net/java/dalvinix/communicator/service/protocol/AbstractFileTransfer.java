// Stands in for the host: the common part of file transfers, which tells its listeners of changes.
package net.java.dalvinix.communicator.service.protocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.protocol.event.FileTransferProgressEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferProgressListener;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferStatusListener;

public abstract class AbstractFileTransfer implements FileTransfer
{
    private final List<FileTransferStatusListener> mStatusListeners = new CopyOnWriteArrayList<>();

    private final List<FileTransferProgressListener> mProgressListeners =
        new CopyOnWriteArrayList<>();

    private int mStatus = WAITING;

    private long mTransferedBytes;

    @Override
    public int getStatus()
    {
        return mStatus;
    }

    @Override
    public long getTransferedBytes()
    {
        return mTransferedBytes;
    }

    @Override
    public void addStatusListener(FileTransferStatusListener listener)
    {
        mStatusListeners.add(listener);
    }

    @Override
    public void addProgressListener(FileTransferProgressListener listener)
    {
        mProgressListeners.add(listener);
    }

    public void fireStatusChangeEvent(int newStatus, String reason)
    {
        FileTransferStatusChangeEvent event =
            new FileTransferStatusChangeEvent(this, mStatus, newStatus, reason);
        mStatus = newStatus;
        for (FileTransferStatusListener listener : mStatusListeners)
        {
            listener.statusChanged(event);
        }
    }

    public void fireProgressChangeEvent(long progress)
    {
        mTransferedBytes = progress;
        FileTransferProgressEvent event =
            new FileTransferProgressEvent(this, System.currentTimeMillis(), progress);
        for (FileTransferProgressListener listener : mProgressListeners)
        {
            listener.progressChanged(event);
        }
    }
}

// Stands in for the host: a file transfer was created.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;
import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.FileTransfer;

public class FileTransferCreatedEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final Date mTimestamp;

    public FileTransferCreatedEvent(FileTransfer fileTransfer, Date timestamp)
    {
        super(fileTransfer);
        mTimestamp = timestamp;
    }

    public FileTransfer getFileTransfer()
    {
        return (FileTransfer) getSource();
    }

    public Date getTimestamp()
    {
        return mTimestamp;
    }
}

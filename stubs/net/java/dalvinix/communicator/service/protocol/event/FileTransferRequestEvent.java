// Stands in for the host: a change to a request from a contact to send the user a file.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;
import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.IncomingFileTransferRequest;

public class FileTransferRequestEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final Date mTimestamp;

    public FileTransferRequestEvent(IncomingFileTransferRequest request, Date timestamp)
    {
        super(request);
        mTimestamp = timestamp;
    }

    public IncomingFileTransferRequest getRequest()
    {
        return (IncomingFileTransferRequest) getSource();
    }

    public Date getTimestamp()
    {
        return mTimestamp;
    }
}

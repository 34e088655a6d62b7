// Stands in for the host: a request from a Jabber contact to send the user a file.
package net.java.dalvinix.communicator.impl.protocol.jabber;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.IncomingFileTransferRequest;

public class IncomingFileTransferRequestJabberImpl implements IncomingFileTransferRequest
{
    private final String mID;

    private final Contact mSender;

    private final String mFileName;

    private final long mFileSize;

    public IncomingFileTransferRequestJabberImpl(String id, Contact sender, String fileName,
                                                 long fileSize)
    {
        mID = id;
        mSender = sender;
        mFileName = fileName;
        mFileSize = fileSize;
    }

    @Override
    public String getID()
    {
        return mID;
    }

    @Override
    public String getFileName()
    {
        return mFileName;
    }

    @Override
    public Contact getSender()
    {
        return mSender;
    }

    @Override
    public long getFileSize()
    {
        return mFileSize;
    }
}

// Stands in for the host: a file the user receives over Jabber.
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.io.File;

import net.java.dalvinix.communicator.service.protocol.AbstractFileTransfer;
import net.java.dalvinix.communicator.service.protocol.Contact;

public class IncomingFileTransferJabberImpl extends AbstractFileTransfer
{
    private final String mID;

    private final Contact mContact;

    private final File mFile;

    private final long mFileSize;

    public IncomingFileTransferJabberImpl(String id, Contact contact, File file, long fileSize)
    {
        mID = id;
        mContact = contact;
        mFile = file;
        mFileSize = fileSize;
    }

    @Override
    public String getID()
    {
        return mID;
    }

    @Override
    public int getDirection()
    {
        return IN;
    }

    @Override
    public Contact getContact()
    {
        return mContact;
    }

    @Override
    public File getLocalFile()
    {
        return mFile;
    }

    @Override
    public long getFileSize()
    {
        return mFileSize;
    }

    @Override
    public void cancel()
    {
        fireStatusChangeEvent(CANCELED, "Cancelled by the user");
    }
}

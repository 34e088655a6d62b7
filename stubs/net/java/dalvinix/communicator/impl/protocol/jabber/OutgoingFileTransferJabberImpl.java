// Stands in for the host: a file the user sends over Jabber (no server: it waits until cancelled).
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.io.File;

import net.java.dalvinix.communicator.service.protocol.AbstractFileTransfer;
import net.java.dalvinix.communicator.service.protocol.Contact;

public class OutgoingFileTransferJabberImpl extends AbstractFileTransfer
{
    private final String mID;

    private final Contact mContact;

    private final File mFile;

    public OutgoingFileTransferJabberImpl(String id, Contact contact, File file)
    {
        mID = id;
        mContact = contact;
        mFile = file;
    }

    @Override
    public String getID()
    {
        return mID;
    }

    @Override
    public int getDirection()
    {
        return OUT;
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
        return mFile.length();
    }

    @Override
    public void cancel()
    {
        fireStatusChangeEvent(CANCELED, "Cancelled by the user");
    }
}

// Stands in for the host: a file transfer as the file history keeps it.
package net.java.dalvinix.communicator.service.filehistory;

import java.io.File;
import java.util.Date;

import net.java.dalvinix.communicator.service.database.schema.FileHistoryTable;
import net.java.dalvinix.communicator.service.protocol.Contact;

public class FileRecord
{
    private final Contact mContact;
    private final boolean mInbound;
    private final Date mTimestamp;
    private final File mFile;
    private final FileHistoryTable.STATUS mStatus;
    private final String mID;
    private final boolean mAttention;
    private final long mProgress;
    private final long mFileSize;

    /**
     * @param attention whether the record still needs the user's attention (unread)
     */
    public FileRecord(Contact contact, boolean inbound, Date timestamp, File file,
                      FileHistoryTable.STATUS status, String id, boolean attention,
                      long progress, long fileSize)
    {
        mContact = contact;
        mInbound = inbound;
        mTimestamp = timestamp;
        mFile = file;
        mStatus = status;
        mID = id;
        mAttention = attention;
        mProgress = progress;
        mFileSize = fileSize;
    }

    public Contact getContact()
    {
        return mContact;
    }

    public boolean isInbound()
    {
        return mInbound;
    }

    public Date getTimestamp()
    {
        return mTimestamp;
    }

    public File getFile()
    {
        return mFile;
    }

    public FileHistoryTable.STATUS getStatus()
    {
        return mStatus;
    }

    public String getID()
    {
        return mID;
    }

    public boolean getAttention()
    {
        return mAttention;
    }

    public long getProgress()
    {
        return mProgress;
    }

    public long getFileSize()
    {
        return mFileSize;
    }
}

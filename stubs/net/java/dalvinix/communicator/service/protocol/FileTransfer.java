// Stands in for the host: a file transfer, incoming or outgoing.
package net.java.dalvinix.communicator.service.protocol;

import java.io.File;

import net.java.dalvinix.communicator.service.protocol.event.FileTransferProgressListener;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferStatusListener;

public interface FileTransfer
{
    int IN = 1;
    int OUT = 2;

    int COMPLETED = 0;
    int CANCELED = 1;
    int FAILED = 2;
    int REFUSED = 3;
    int IN_PROGRESS = 4;
    int WAITING = 5;
    int PREPARING = 6;

    String getID();

    /**
     * @return IN or OUT
     */
    int getDirection();

    Contact getContact();

    File getLocalFile();

    long getFileSize();

    long getTransferedBytes();

    int getStatus();

    void cancel();

    void addStatusListener(FileTransferStatusListener listener);

    void addProgressListener(FileTransferProgressListener listener);
}

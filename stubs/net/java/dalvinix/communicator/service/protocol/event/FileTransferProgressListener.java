// Stands in for the host: a listener for the progress of a file transfer.
package net.java.dalvinix.communicator.service.protocol.event;

public interface FileTransferProgressListener
{
    void progressChanged(FileTransferProgressEvent event);
}

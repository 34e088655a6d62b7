// Stands in for the host: a listener for the status of a file transfer.
package net.java.dalvinix.communicator.service.protocol.event;

public interface FileTransferStatusListener
{
    void statusChanged(FileTransferStatusChangeEvent event);
}

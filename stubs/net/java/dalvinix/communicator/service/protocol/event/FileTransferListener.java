// Stands in for the host: a listener for file transfers and requests.
package net.java.dalvinix.communicator.service.protocol.event;

public interface FileTransferListener
{
    void fileTransferRequestReceived(FileTransferRequestEvent event);

    void fileTransferRequestThumbnailUpdate(FileTransferRequestEvent event);

    void fileTransferCreated(FileTransferCreatedEvent event);

    void fileTransferRequestRejected(FileTransferRequestEvent event);

    void fileTransferRequestCanceled(FileTransferRequestEvent event);
}

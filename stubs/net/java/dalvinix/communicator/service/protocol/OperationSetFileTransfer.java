// Stands in for the host: a provider's file transfers.
package net.java.dalvinix.communicator.service.protocol;

import java.io.File;

import net.java.dalvinix.communicator.service.protocol.event.FileTransferListener;

public interface OperationSetFileTransfer extends OperationSet
{
    /**
     * @param id the id of the transfer, or null for a new one
     */
    FileTransfer sendFile(Contact to, String filePath, String id);

    void acceptFileTransfer(String id);

    void cancelFileTransfer(String id);

    byte[] getThumbnail(String id);

    byte[] createThumbnail(File file);

    void addFileTransferListener(FileTransferListener listener);

    void removeFileTransferListener(FileTransferListener listener);
}

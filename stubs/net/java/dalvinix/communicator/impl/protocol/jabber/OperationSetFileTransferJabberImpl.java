// Stands in for the host: Jabber file transfers (no server: a transfer is created and waits).
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.FileTransfer;
import net.java.dalvinix.communicator.service.protocol.OperationSetFileTransfer;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferCreatedEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferListener;
import net.java.dalvinix.communicator.util.Logger;

public class OperationSetFileTransferJabberImpl implements OperationSetFileTransfer
{
    private static final Logger sLog = Logger.getLogger(OperationSetFileTransferJabberImpl.class);

    private final List<FileTransferListener> mListeners = new CopyOnWriteArrayList<>();

    @Override
    public FileTransfer sendFile(Contact to, String filePath, String id)
    {
        String transferID = (id != null) ? id : UUID.randomUUID().toString();
        OutgoingFileTransferJabberImpl transfer =
            new OutgoingFileTransferJabberImpl(transferID, to, new File(filePath));
        ActiveFileTransferStore.put(transferID, transfer);
        FileTransferCreatedEvent event = new FileTransferCreatedEvent(transfer, new Date());
        for (FileTransferListener listener : mListeners)
        {
            listener.fileTransferCreated(event);
        }
        return transfer;
    }

    @Override
    public void acceptFileTransfer(String id)
    {
        // Receiving needs the sender's server, which the stand-in does not have.
        sLog.info("No server to receive file transfer ", id, " from");
    }

    @Override
    public void cancelFileTransfer(String id)
    {
        Object transfer = ActiveFileTransferStore.getFileTransferByID(id);
        if (transfer instanceof FileTransfer)
        {
            ActiveFileTransferStore.remove(id);
            ((FileTransfer) transfer).cancel();
        }
    }

    @Override
    public byte[] getThumbnail(String id)
    {
        return null;
    }

    @Override
    public byte[] createThumbnail(File file)
    {
        return null;
    }

    @Override
    public void addFileTransferListener(FileTransferListener listener)
    {
        mListeners.add(listener);
    }

    @Override
    public void removeFileTransferListener(FileTransferListener listener)
    {
        mListeners.remove(listener);
    }
}

// Stands in for the host: Jabber file transfers (no server: a transfer is created and waits;
// an offer declined is reported rejected).
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.FileTransfer;
import net.java.dalvinix.communicator.service.protocol.IncomingFileTransferRequest;
import net.java.dalvinix.communicator.service.protocol.OperationSetFileTransfer;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferCreatedEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferListener;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferRequestEvent;
import net.java.dalvinix.communicator.util.Logger;

public class OperationSetFileTransferJabberImpl implements OperationSetFileTransfer
{
    private static final Logger sLog = Logger.getLogger(OperationSetFileTransferJabberImpl.class);

    /**
     * The largest side of a thumbnail, in pixels.
     */
    private static final int THUMBNAIL_SIZE = 100;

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
        ActiveFileTransferStore.remove(id);
        if (transfer instanceof FileTransfer)
        {
            ((FileTransfer) transfer).cancel();
        }
        else if (transfer instanceof IncomingFileTransferRequest)
        {
            FileTransferRequestEvent event = new FileTransferRequestEvent(
                (IncomingFileTransferRequest) transfer, new Date());
            for (FileTransferListener listener : mListeners)
            {
                listener.fileTransferRequestRejected(event);
            }
        }
    }

    @Override
    public byte[] getThumbnail(String id)
    {
        return null;
    }

    /**
     * @return the image scaled to fit THUMBNAIL_SIZE, as PNG, or null if it cannot be read
     */
    @Override
    public byte[] createThumbnail(File file)
    {
        try
        {
            BufferedImage image = ImageIO.read(file);
            if (image == null)
            {
                return null;
            }
            double scale = Math.min(1.0,
                (double) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
            int width = Math.max(1, (int) (image.getWidth() * scale));
            int height = Math.max(1, (int) (image.getHeight() * scale));
            BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = thumbnail.createGraphics();
            graphics.drawImage(image, 0, 0, width, height, null);
            graphics.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(thumbnail, "png", png);
            return png.toByteArray();
        }
        catch (IOException e)
        {
            sLog.info("No thumbnail for ", file, ": ", e);
            return null;
        }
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

// Stands in for the host: its image loader; the host's images are not here, so each is empty.
package net.java.dalvinix.communicator.impl.imageloader;

import net.java.dalvinix.communicator.service.imageloader.ImageID;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.BufferedImageFuture;

public class ImageLoaderServiceImpl implements ImageLoaderService
{
    private static final Logger sLog = Logger.getLogger(ImageLoaderServiceImpl.class);

    @Override
    public BufferedImageFuture getImage(ImageID imageID)
    {
        return () -> new byte[0];
    }

    /**
     * No image is kept, so there is nothing to forget.
     */
    @Override
    public void clearCache()
    {
        sLog.info("Image cache cleared");
    }
}

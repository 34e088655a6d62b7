// Stands in for the host: its loader of images, which has no images here.
package net.java.dalvinix.communicator.impl.imageloader;

import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.util.Logger;

public class ImageLoaderServiceImpl implements ImageLoaderService
{
    private static final Logger sLog = Logger.getLogger(ImageLoaderServiceImpl.class);

    @Override
    public void clearCache()
    {
        sLog.info("Image cache cleared");
    }
}

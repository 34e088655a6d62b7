// Stands in for the host: its service that loads the images it ships.
package net.java.dalvinix.communicator.service.imageloader;

import org.jitsi.service.resources.BufferedImageFuture;

public interface ImageLoaderService
{
    ImageID DEFAULT_USER_PHOTO = new ImageID("service.gui.DEFAULT_USER_PHOTO");

    BufferedImageFuture getImage(ImageID imageID);

    /**
     * Forgets the images loaded, so that they are loaded afresh (such as a new brand's).
     */
    void clearCache();
}

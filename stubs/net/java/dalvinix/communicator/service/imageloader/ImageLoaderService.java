// Stands in for the host: its loader of images.
package net.java.dalvinix.communicator.service.imageloader;

public interface ImageLoaderService
{
    /**
     * Forgets the images loaded, so that they are loaded afresh (such as a new brand's).
     */
    void clearCache();
}

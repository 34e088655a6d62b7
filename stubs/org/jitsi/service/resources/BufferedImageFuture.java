// Stands in for the host's library: an image that may still be loading.
package org.jitsi.service.resources;

public interface BufferedImageFuture
{
    /**
     * @return the image's encoded bytes
     */
    byte[] getBytes();
}

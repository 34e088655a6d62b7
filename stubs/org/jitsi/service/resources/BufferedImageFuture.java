// Stands in for the host library: an image that may still be loading.
package org.jitsi.service.resources;

public interface BufferedImageFuture
{
    /**
     * @return the image's bytes
     */
    byte[] getBytes();
}

// Stands in for the host: the key of one of the images it ships.
package net.java.dalvinix.communicator.service.imageloader;

public class ImageID
{
    private final String mId;

    public ImageID(String id)
    {
        mId = id;
    }
}

// Stands in for the host: its file helpers (opening a file does nothing visible).
package net.java.dalvinix.communicator.util;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class FileUtils
{
    private static final Logger sLog = Logger.getLogger(FileUtils.class);

    /**
     * @return whether the file name is that of an image
     */
    public static boolean isImage(String fileName)
    {
        String name = fileName.toLowerCase(Locale.ROOT);
        return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") ||
               name.endsWith(".gif") || name.endsWith(".bmp");
    }

    /**
     * The host opens the file in its application; the stand-in only checks that it is there.
     */
    public static void openFileOrFolder(File file) throws IOException
    {
        if (!file.exists())
        {
            throw new IllegalArgumentException("No such file: " + file);
        }
        sLog.info("Would open ", file);
    }
}

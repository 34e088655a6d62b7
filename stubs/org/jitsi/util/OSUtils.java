// Stands in for the host's library: which operating system this is.
package org.jitsi.util;

public class OSUtils
{
    public static boolean isMac()
    {
        return System.getProperty("os.name", "").startsWith("Mac");
    }
}

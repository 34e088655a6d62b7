// Stands in for the host's library: string helpers.
package org.jitsi.util;

public class StringUtils
{
    public static boolean isNullOrEmpty(String s)
    {
        // Unlike the library's isNullOrEmpty(String), which trims first, this stub treats a blank
        // string such as " " as not empty.
        return s == null || s.isEmpty();
    }
}

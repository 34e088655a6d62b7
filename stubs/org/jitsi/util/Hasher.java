// Stands in for the host: its library's hashing of personal data before it is logged.
package org.jitsi.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hasher
{
    private static volatile String sSalt = "";

    public static void setSalt(String salt)
    {
        sSalt = salt;
    }

    /**
     * @return the salted SHA-256 of the value, in hex, to log in its place
     */
    public static String logHasher(String value)
    {
        if (value == null)
        {
            return "null";
        }
        try
        {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((sSalt + value).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash)
            {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}

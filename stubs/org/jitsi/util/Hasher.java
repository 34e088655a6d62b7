// Stands in for the host: its hashing of personal data for logs.
package org.jitsi.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hasher
{
    private static String sSalt = "";

    public static void setSalt(String salt)
    {
        sSalt = salt;
    }

    /**
     * @return a short salted hash of the value, to log in its place
     */
    public static String logHasher(Object value)
    {
        if (value == null)
        {
            return "null";
        }
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((sSalt + value).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 6; i++)
            {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            return "<hash unavailable>";
        }
    }
}

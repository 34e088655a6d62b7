// Stands in for the host: hashes personal data before it is logged.
package org.jitsi.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class Hasher
{
    private static volatile String sSalt = "";

    public static void setSalt(String salt)
    {
        sSalt = salt;
    }

    /**
     * @return the salted SHA-256 hash of the value, in hex; null for null
     */
    public static String logHasher(String value)
    {
        if (value == null)
        {
            return null;
        }
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((sSalt + value).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}

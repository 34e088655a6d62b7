// Stands in for the host library: hashes personal data before it is logged.
package org.jitsi.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class Hasher
{
    /**
     * @return a short SHA-256 hash of the value, for logs; "null" for null
     */
    public static String logHasher(Object value)
    {
        if (value == null)
        {
            return "null";
        }
        try
        {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(value.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash, 0, 6);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}

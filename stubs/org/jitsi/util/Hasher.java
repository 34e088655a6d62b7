// Stands in for the host: its hashing of personal data for the logs.
package org.jitsi.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class Hasher
{
    /**
     * @return a short hash that tells values apart in the log without showing them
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
            return "<" + HexFormat.of().formatHex(hash, 0, 4) + ">";
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}

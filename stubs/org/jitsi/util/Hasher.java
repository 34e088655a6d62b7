// Stands in for the host's library: hashes personal data before it is logged.
package org.jitsi.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class Hasher
{
    /**
     * @return a short hash of the value, the same for the same value, to log in its place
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
                .digest(value.toString().getBytes(StandardCharsets.UTF_8));
            return "<" + HexFormat.of().formatHex(digest, 0, 6) + ">";
        }
        catch (NoSuchAlgorithmException e)
        {
            return "<hidden>";
        }
    }
}

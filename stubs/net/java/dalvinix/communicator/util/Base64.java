// Stands in for the host: its Base64 coding.
package net.java.dalvinix.communicator.util;

public class Base64
{
    /**
     * @return the Base64 text of the data, as bytes
     */
    public static byte[] encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encode(data);
    }
}

// Stands in for the host: its Base64 encoding.
package net.java.dalvinix.communicator.util;

public class Base64
{
    public static byte[] encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encode(data);
    }
}

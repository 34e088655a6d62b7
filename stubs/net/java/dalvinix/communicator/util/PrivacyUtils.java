// Stands in for the host: its masking of addresses and numbers in logs.
package net.java.dalvinix.communicator.util;

import java.util.regex.Pattern;

import org.jitsi.util.Hasher;
import org.jitsi.util.SanitiseUtils;

public class PrivacyUtils
{
    private static final Pattern ADDRESS = Pattern.compile("[^\\s\"@]+@[^\\s\"]+");

    public static String sanitisePeerId(String peerId)
    {
        return Hasher.logHasher(peerId);
    }

    public static String sanitiseChatRoom(String chatRoomId)
    {
        return Hasher.logHasher(chatRoomId);
    }

    /**
     * @return the text with each address in it masked
     */
    public static String sanitiseChatAddress(String text)
    {
        return SanitiseUtils.sanitise(text, ADDRESS);
    }
}

// Stands in for the host: hides personal data in text before it is logged.
package net.java.dalvinix.communicator.util;

import java.util.List;
import java.util.regex.Pattern;

import org.jitsi.util.Hasher;
import org.jitsi.util.SanitiseUtils;

public class PrivacyUtils
{
    private static final Pattern CHAT_ADDRESS_PATTERN = Pattern.compile("value: \"(.*)\"");

    /**
     * @return the text form of a message with its chat addresses hashed
     */
    public static String sanitiseChatAddress(String str)
    {
        return SanitiseUtils.sanitiseAllMatchedPatterns(str, List.of(CHAT_ADDRESS_PATTERN),
                                                        Hasher::logHasher);
    }

    public static String sanitisePeerId(String peerId)
    {
        return Hasher.logHasher(peerId);
    }

    public static String sanitiseChatRoom(String chatRoomId)
    {
        return Hasher.logHasher(chatRoomId);
    }
}

// Stands in for the host: its helpers that read the user's provisioned configuration.
package net.java.dalvinix.communicator.util;

/**
 * The host fills these from the class of service and the subscriber's details, which come from
 * servers this stand-in has not: nothing is provisioned, so each service reads as off and the
 * subscriber has no business group.
 */
public class ConfigurationUtils
{
    /**
     * @return the subscriber's type, such as "BusinessGroupLine", or null if not known
     */
    public static String getSubscriberType()
    {
        return null;
    }

    /**
     * @return the subscriber's business group, or null if none
     */
    public static String getEASBusinessGroup()
    {
        return null;
    }

    /**
     * @return how many groups the subscriber's business group lists
     */
    public static int getGroupListLength()
    {
        return 0;
    }

    public static boolean isImEnabled()
    {
        return false;
    }

    public static boolean isMultiUserChatEnabled()
    {
        return false;
    }

    public static boolean isSmsEnabled()
    {
        return false;
    }

    public static boolean isVoIPEnabledInCoS()
    {
        return false;
    }

    public static boolean isVoIPEnabledByUser()
    {
        return false;
    }
}

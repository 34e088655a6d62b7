// Stands in for the host: its configuration utilities, on the host's configuration service.
package net.java.dalvinix.communicator.util;

public class ConfigurationUtils
{
    private static final Logger sLog = Logger.getLogger(ConfigurationUtils.class);

    private static final String PROPERTY_ACTIVE_USER =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";

    /**
     * Logs the user out: the global configuration no longer names an active user.
     */
    public static void clearCredentialsAndLogout(boolean storeNow)
    {
        sLog.info("Clear credentials and log out");
        UtilActivator.getConfigurationService().global().setProperty(PROPERTY_ACTIVE_USER, null);
    }

    // The host fills the values below from the class of service and the subscriber's details,
    // which come from servers that are not here: nothing is provisioned, so each service reads as
    // off and the subscriber has no business group.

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

    /**
     * @return whether the user may sign in with an email address; the provisioning server that
     *     enables it is not here
     */
    public static boolean isEmailLoginEnabled()
    {
        return false;
    }
}

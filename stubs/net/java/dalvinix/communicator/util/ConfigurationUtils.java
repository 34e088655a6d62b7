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
}

// Stands in for the host: its helpers for reading the user's configuration.
package net.java.dalvinix.communicator.util;

public class ConfigurationUtils
{
    /**
     * @return whether the user may sign in with an email address; the provisioning server that
     *     enables it is not here
     */
    public static boolean isEmailLoginEnabled()
    {
        return false;
    }
}

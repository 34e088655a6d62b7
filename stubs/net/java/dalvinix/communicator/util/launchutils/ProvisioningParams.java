// Stands in for the host: the provisioning parameters it was launched with; this program is launched with none.
package net.java.dalvinix.communicator.util.launchutils;

public class ProvisioningParams
{
    /**
     * @return null: the program was not launched from a link naming the subscriber
     */
    public static String getSubscriber()
    {
        return null;
    }

    /**
     * @return false: the program was not launched from a login link
     */
    public static boolean shouldAutomaticallyLoginViaLink()
    {
        return false;
    }
}

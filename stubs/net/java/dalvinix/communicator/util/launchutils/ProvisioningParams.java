// Stands in for the host: the provisioning parameters it was launched with; this program is launched with none.
package net.java.dalvinix.communicator.util.launchutils;

public class ProvisioningParams
{
    /**
     * @return false: the program was not launched from a login link
     */
    public static boolean shouldAutomaticallyLoginViaLink()
    {
        return false;
    }
}

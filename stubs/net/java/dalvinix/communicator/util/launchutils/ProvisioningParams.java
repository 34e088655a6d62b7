// Stands in for the host: what a provisioning link it was started from gives; none here.
package net.java.dalvinix.communicator.util.launchutils;

public class ProvisioningParams
{
    /**
     * @return the subscriber the provisioning link names; null, the program is not started from one
     */
    public static String getSubscriber()
    {
        return null;
    }
}

// Stands in for the host: the activator of the protocol bundle, handing out its services.
package net.java.dalvinix.communicator.service.protocol;

import org.jitsi.service.resources.ResourceManagementService;

public class ProtocolProviderActivator
{
    /**
     * @return the resources; none here, the protocol bundle does not run in this program
     */
    public static ResourceManagementService getResourceService()
    {
        return null;
    }
}

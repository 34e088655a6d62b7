// Stands in for the host: the activator of its util bundle, handing out its services.
package net.java.dalvinix.communicator.util;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

public class UtilActivator
{
    /**
     * @return the configuration; none here, the util bundle does not run in this program
     */
    public static ConfigurationService getConfigurationService()
    {
        return null;
    }

    /**
     * @return the resources; none here, the util bundle does not run in this program
     */
    public static ResourceManagementService getResources()
    {
        return null;
    }
}

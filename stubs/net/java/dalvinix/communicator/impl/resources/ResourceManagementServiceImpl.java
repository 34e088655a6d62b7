// Stands in for the host: its resources; the host's language files are not here, so each text is its key.
package net.java.dalvinix.communicator.impl.resources;

import org.jitsi.service.resources.ResourceManagementService;

public class ResourceManagementServiceImpl implements ResourceManagementService
{
    @Override
    public String getI18NString(String key)
    {
        return key;
    }
}

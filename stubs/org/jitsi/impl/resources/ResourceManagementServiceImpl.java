// Stands in for the host's library: its resources; no brand's resources are here, so there are none.
package org.jitsi.impl.resources;

import org.jitsi.service.resources.ResourceManagementService;

public class ResourceManagementServiceImpl implements ResourceManagementService
{
    @Override
    public String getI18NString(String key)
    {
        return null;
    }

    @Override
    public String getSettingsString(String key)
    {
        return null;
    }
}

package net.java.dalvinix.communicator.impl.dns;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * A resource service with no texts or settings.
 */
public class DummyResourceService implements ResourceManagementService
{
    @Override
    public String getI18NString(String key)
    {
        // Every key gives null, text or setting alike, as if none were defined.
        return null;
    }

    @Override
    public String getSettingsString(String key)
    {
        return null;
    }
}

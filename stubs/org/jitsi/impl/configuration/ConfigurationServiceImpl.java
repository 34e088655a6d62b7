// Stands in for the host: its configuration service, held in memory.
package org.jitsi.impl.configuration;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;

public class ConfigurationServiceImpl implements ConfigurationService
{
    private final ScopedConfigurationService mGlobal = new ScopedConfigurationServiceImpl();

    private final ScopedConfigurationService mUser = new ScopedConfigurationServiceImpl();

    @Override
    public ScopedConfigurationService global()
    {
        return mGlobal;
    }

    @Override
    public ScopedConfigurationService user()
    {
        return mUser;
    }
}

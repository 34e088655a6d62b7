// Stands in for the host: its configuration service, with a global and a user scope.
package org.jitsi.service.configuration;

public interface ConfigurationService
{
    /**
     * @return the configuration shared by every user
     */
    ScopedConfigurationService global();

    /**
     * @return the configuration of the signed-in user
     */
    ScopedConfigurationService user();
}

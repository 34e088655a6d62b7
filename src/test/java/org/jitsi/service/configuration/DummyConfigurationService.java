package org.jitsi.service.configuration;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;

/**
 * A configuration service held in memory, for tests.
 */
public class DummyConfigurationService extends ConfigurationServiceImpl
{
}

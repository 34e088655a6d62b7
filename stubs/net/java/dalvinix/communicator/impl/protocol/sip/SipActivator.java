// Stands in for the host: the activator of the SIP protocol bundle.
package net.java.dalvinix.communicator.impl.protocol.sip;

import org.jitsi.service.configuration.ConfigurationService;

public class SipActivator
{
    /**
     * @return the configuration; none here, the SIP bundle does not run in this program
     */
    public static ConfigurationService getConfigurationService()
    {
        return null;
    }
}

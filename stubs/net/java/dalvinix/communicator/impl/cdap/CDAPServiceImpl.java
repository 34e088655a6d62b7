// Stands in for the host: its client of the service-provider directory, a server that isn't here; the entries it serves are held in memory.
package net.java.dalvinix.communicator.impl.cdap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.service.cdap.CDAPService;
import net.java.dalvinix.communicator.service.cdap.CDAPServiceProviderNotFoundException;
import net.java.dalvinix.communicator.service.cdap.ServiceProviderDetails;

import org.jitsi.service.configuration.ConfigurationService;

public class CDAPServiceImpl implements CDAPService
{
    private static final String PROPERTY_SERVICE_PROVIDER_ID =
        "net.java.dalvinix.communicator.plugin.cdap.service_provider_id";

    private static final String PROPERTY_SERVICE_PROVIDER_NAME =
        "net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME";

    private final Map<String, ServiceProviderDetails> mDirectory = new ConcurrentHashMap<>();

    private final ConfigurationService mConfiguration;

    /**
     * @param configuration where the chosen provider is saved
     */
    public CDAPServiceImpl(ConfigurationService configuration)
    {
        mConfiguration = configuration;
    }

    /**
     * Puts a provider in the directory, as the directory's server would list it.
     */
    public void addServiceProvider(ServiceProviderDetails serviceProvider)
    {
        mDirectory.put(serviceProvider.getId(), serviceProvider);
    }

    @Override
    public void fetchAndSaveBrandingInfo(String serviceProviderId, boolean userSelected)
        throws CDAPServiceProviderNotFoundException
    {
        ServiceProviderDetails serviceProvider = mDirectory.get(serviceProviderId);
        if (serviceProvider == null)
        {
            throw new CDAPServiceProviderNotFoundException("No service provider " + serviceProviderId);
        }
        mConfiguration.global().setProperty(PROPERTY_SERVICE_PROVIDER_ID, serviceProvider.getId());
        mConfiguration.global().setProperty(PROPERTY_SERVICE_PROVIDER_NAME, serviceProvider.getName());
        PreLoginUtils.isBrandingChecked = true;
    }

    @Override
    public HashMap<String, ServiceProviderDetails> getServiceProviders()
    {
        HashMap<String, ServiceProviderDetails> byName = new HashMap<>();
        mDirectory.values().forEach(sp -> byName.put(sp.getName(), sp));
        return byName;
    }

    /**
     * The directory's logos are not here.
     */
    @Override
    public String getBrandingLogo()
    {
        return "";
    }

    /**
     * The directory's privacy statements are not here.
     */
    @Override
    public String getAppPrivacyStatementContent()
    {
        return "";
    }
}

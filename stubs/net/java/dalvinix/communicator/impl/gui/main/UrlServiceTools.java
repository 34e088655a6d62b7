// Stands in for the host: the web services (CRM, conferencing...) the user may launch.
package net.java.dalvinix.communicator.impl.gui.main;

import java.util.ArrayList;

import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.configuration.ScopedConfigurationService;

public class UrlServiceTools
{
    private static final UrlServiceTools sUrlServiceTools = new UrlServiceTools();

    /**
     * A web service: its name and its URL, with placeholders for what is searched.
     */
    public static class UrlService
    {
        private final String mName;

        private final String mUrl;

        public UrlService(String name, String url)
        {
            mName = name;
            mUrl = url;
        }

        public String getName()
        {
            return mName;
        }

        public String getURL()
        {
            return mUrl;
        }
    }

    public static UrlServiceTools getUrlServiceTools()
    {
        return sUrlServiceTools;
    }

    /**
     * @return the services of the type in the user configuration (service i's name, from 1, at
     *     CONFIG_BASE.i.name, its URL at CONFIG_BASE.i.url), in order
     */
    public ArrayList<UrlService> getSelectedServices(ServiceType serviceType)
    {
        ArrayList<UrlService> services = new ArrayList<>();
        ScopedConfigurationService userConfig = UtilActivator.getConfigurationService().user();
        for (String name : serviceType.getNameOfSelectedService())
        {
            services.add(new UrlService(name, userConfig.getString(
                serviceType.getConfigBase() + "." + (services.size() + 1) + ".url")));
        }
        return services;
    }
}

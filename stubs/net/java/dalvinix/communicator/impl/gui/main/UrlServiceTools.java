// Stands in for the host: the web services (CRM, conferencing...) the user may launch.
package net.java.dalvinix.communicator.impl.gui.main;

import java.util.ArrayList;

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
     * The services come from the user's class of service on the web portal, which this stand-in
     * cannot reach: none is selected.
     *
     * @return the services of the type that the user selected
     */
    public ArrayList<UrlService> getSelectedServices(ServiceType serviceType)
    {
        return new ArrayList<>();
    }
}

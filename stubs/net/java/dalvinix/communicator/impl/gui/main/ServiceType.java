// Stands in for the host: its types of URL service, configured in the user's configuration, and their launch.
package net.java.dalvinix.communicator.impl.gui.main;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameterSimple;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.configuration.ScopedConfigurationService;

public enum ServiceType
{
    CLOUD_HOSTED("net.java.dalvinix.communicator.impl.gui.main.urlservices.cloudhosted"),
    CRM("net.java.dalvinix.communicator.impl.gui.main.urlservices.crm"),
    FILESHARE_COLLABORATION("net.java.dalvinix.communicator.impl.gui.main.urlservices.collab"),
    WEBCONFERENCING("net.java.dalvinix.communicator.impl.gui.main.urlservices.webconf");

    private static final Logger sLog = Logger.getLogger(ServiceType.class);

    /**
     * Service i (from 1) of this type is named in the user configuration at CONFIG_BASE.i.name.
     */
    private final String mConfigBase;

    ServiceType(String configBase)
    {
        mConfigBase = configBase;
    }

    String getConfigBase()
    {
        return mConfigBase;
    }

    /**
     * @return the names of the services of this type in the user configuration, in order
     */
    public List<String> getNameOfSelectedService()
    {
        List<String> names = new ArrayList<>();
        ScopedConfigurationService userConfig = UtilActivator.getConfigurationService().user();
        String name;
        while ((name = userConfig.getString(mConfigBase + "." + (names.size() + 1) + ".name")) != null)
        {
            names.add(name);
        }
        return names;
    }

    public String getAnalyticName()
    {
        return name();
    }

    /**
     * Counts a launch of this type of service.
     */
    public void raiseUserInteractionAnalytic()
    {
        sLog.info("User interaction with ", this);
        GuiActivator.getAnalyticsService().onEventWithIncrementingCount(
            AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED,
            List.of(new AnalyticsParameterSimple("Category", getAnalyticName())));
    }

    /**
     * Would open the named service in the browser; no browser is launched here.
     */
    public void launchServiceFromName(String name)
    {
        sLog.info("Launch ", this, " service ", name);
    }

    /**
     * Opens the first selected CRM service in the browser where there is a desktop, searching for
     * the contact.
     *
     * @param name the contact's name
     * @param number the contact's number
     * @param searchByNumber whether the search value is the number rather than the name
     */
    public void launchSelectedCrmService(String name, String number, boolean searchByNumber)
    {
        List<UrlServiceTools.UrlService> services =
            UrlServiceTools.getUrlServiceTools().getSelectedServices(this);
        if (services.isEmpty())
        {
            sLog.info("No ", this, " service selected");
            return;
        }
        String plainNumber = GuiActivator.getPhoneNumberUtils().extractPlainDnFromAddress(number);
        String url = services.get(0).getURL()
            .replace("{SEARCH_VALUE}", encode(searchByNumber ? plainNumber : name))
            .replace("{SEARCH_NUMBER_ONLY}", encode(plainNumber));
        try
        {
            if (Desktop.isDesktopSupported())
            {
                Desktop.getDesktop().browse(new URI(url));
            }
        }
        catch (Exception e)
        {
            sLog.error("Cannot launch ", this, " service", e);
        }
    }

    private static String encode(String value)
    {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * When to open the CRM service by itself is provisioned from a server, which is not here:
     * never.
     *
     * @return "always", "external" or "never"
     */
    public String getAutoLaunchType()
    {
        return "never";
    }

    /**
     * Would open the first service of this type in the browser; no browser is launched here.
     */
    public void launchSelectedService()
    {
        sLog.info("Launch selected ", this, " service");
    }
}

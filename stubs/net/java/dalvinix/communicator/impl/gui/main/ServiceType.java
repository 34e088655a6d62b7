// Stands in for the host: the kinds of web service the user may launch, and their launch.
package net.java.dalvinix.communicator.impl.gui.main;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameterSimple;
import net.java.dalvinix.communicator.util.Logger;

public enum ServiceType
{
    CRM,
    CLOUD_HOSTED,
    FILESHARE_COLLABORATION,
    WEBCONFERENCING;

    private static final Logger sLog = Logger.getLogger(ServiceType.class);

    public String getAnalyticName()
    {
        return name();
    }

    /**
     * Counts a launch of this kind of service.
     */
    public void raiseUserInteractionAnalytic()
    {
        GuiActivator.getAnalyticsService().onEventWithIncrementingCount(
            AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED,
            List.of(new AnalyticsParameterSimple("Category", getAnalyticName())));
    }

    /**
     * Opens the selected CRM service in the browser, searching for the contact.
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
}

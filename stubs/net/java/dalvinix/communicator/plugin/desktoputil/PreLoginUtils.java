// Stands in for the host: what it keeps before and while the user signs in.
package net.java.dalvinix.communicator.plugin.desktoputil;

public class PreLoginUtils
{
    private static final String PROPERTY_SERVICE_PROVIDER_ID =
        "net.java.dalvinix.communicator.plugin.cdap.service_provider_id";

    private static final String PROPERTY_SERVICE_PROVIDER_NAME =
        "net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME";

    /**
     * Whether the service provider's branding has been looked for.
     */
    public static volatile boolean isBrandingChecked;

    /**
     * The Graph API access token the front end fetched, for creating meetings.
     */
    public static String currentGraphAPIToken;

    /**
     * Forgets the chosen service provider.
     *
     * @param brandingChecked whether the branding counts as looked for afterwards
     */
    public static void clearBrandingInfo(boolean brandingChecked)
    {
        DesktopUtilActivator.getConfigurationService().global()
            .setProperty(PROPERTY_SERVICE_PROVIDER_ID, null);
        DesktopUtilActivator.getConfigurationService().global()
            .setProperty(PROPERTY_SERVICE_PROVIDER_NAME, null);
        isBrandingChecked = brandingChecked;
    }

    /**
     * @return whether the user is signed in; never, sign-in needs a server that isn't here
     */
    public static boolean isLoggedIn()
    {
        return false;
    }
}

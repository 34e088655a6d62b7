// Stands in for the host: its pre-login utilities; sign-in needs a server that isn't here, so it never signs in.
package net.java.dalvinix.communicator.plugin.desktoputil;

import net.java.dalvinix.communicator.service.provisioning.SsoError;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.configuration.ConfigurationService;

public class PreLoginUtils
{
    private static final Logger sLog = Logger.getLogger(PreLoginUtils.class);

    /**
     * Set in the global configuration while a user is signed in.
     */
    private static final String PROPERTY_ACTIVE_USER =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";

    private static final String PROPERTY_SERVICE_PROVIDER_ID =
        "net.java.dalvinix.communicator.plugin.cdap.service_provider_id";

    private static final String PROPERTY_SERVICE_PROVIDER_NAME =
        "net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME";

    /**
     * Whether the service provider's branding has been looked for.
     */
    public static volatile boolean isBrandingChecked;

    public enum EventType
    {
        SERVICE_PROVIDER,
        LOGIN
    }

    /**
     * The Graph API access token the front end fetched, for creating meetings.
     */
    public static String currentGraphAPIToken;

    private static String sUsername;
    private static String sPassword;
    private static boolean sRememberPassword;
    private static boolean sUseRememberedLogin;
    private static String sSSOToken;
    private static String sGraphAPIToken;
    private static SsoError sSsoError;

    public static synchronized void setManualLoginData(String username,
                                                       String password,
                                                       boolean rememberPassword,
                                                       boolean useRememberedLogin)
    {
        sUsername = username;
        sPassword = password;
        sRememberPassword = rememberPassword;
        sUseRememberedLogin = useRememberedLogin;
    }

    public static synchronized void setSSOData(String username,
                                               String ssoToken,
                                               String graphAPIToken,
                                               SsoError ssoError)
    {
        sUsername = username;
        sSSOToken = ssoToken;
        sGraphAPIToken = graphAPIToken;
        sSsoError = ssoError;
    }

    public static synchronized String getUsername()
    {
        return sUsername;
    }

    public static synchronized String getPassword()
    {
        return sPassword;
    }

    public static synchronized boolean hasSSOToken()
    {
        return sSSOToken != null && !sSSOToken.isEmpty();
    }

    /**
     * The host goes on with sign-in here; there is no server to sign in to, so nothing follows.
     */
    public static void notifyEvent(EventType eventType)
    {
        sLog.info("Pre-login event ", eventType, ": no server to sign in to");
    }

    /**
     * @return whether a user is signed in, as the global configuration says
     */
    public static boolean isLoggedIn()
    {
        ConfigurationService configService = UtilActivator.getConfigurationService();
        return configService != null && configService.global().getString(PROPERTY_ACTIVE_USER) != null;
    }

    public static synchronized boolean isLoggedInViaSSO()
    {
        return isLoggedIn() && hasSSOToken();
    }

    /**
     * Forgets the chosen service provider.
     *
     * @param brandingChecked whether the branding counts as looked for afterwards
     */
    public static void clearBrandingInfo(boolean brandingChecked)
    {
        ConfigurationService configService = UtilActivator.getConfigurationService();
        configService.global().setProperty(PROPERTY_SERVICE_PROVIDER_ID, null);
        configService.global().setProperty(PROPERTY_SERVICE_PROVIDER_NAME, null);
        isBrandingChecked = brandingChecked;
    }
}

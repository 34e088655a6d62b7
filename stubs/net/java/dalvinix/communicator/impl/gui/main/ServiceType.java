// Stands in for the host: its types of URL service, configured in the user's configuration.
package net.java.dalvinix.communicator.impl.gui.main;

import java.util.ArrayList;
import java.util.List;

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
     * Service i of this type is named in the user configuration at CONFIG_BASE.i.name.
     */
    private final String mConfigBase;

    ServiceType(String configBase)
    {
        mConfigBase = configBase;
    }

    /**
     * @return the names of the services of this type in the user configuration, in order
     */
    public List<String> getNameOfSelectedService()
    {
        List<String> names = new ArrayList<>();
        ScopedConfigurationService userConfig = UtilActivator.getConfigurationService().user();
        String name;
        while ((name = userConfig.getString(mConfigBase + "." + names.size() + ".name")) != null)
        {
            names.add(name);
        }
        return names;
    }

    public void raiseUserInteractionAnalytic()
    {
        sLog.info("User interaction with ", this);
    }

    /**
     * Would open the named service in the browser; no browser is launched here.
     */
    public void launchServiceFromName(String name)
    {
        sLog.info("Launch ", this, " service ", name);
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

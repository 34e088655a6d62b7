// Stands in for the host: the kinds of web service (URL service) the user can launch.
package net.java.dalvinix.communicator.impl.gui.main;

import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.util.Logger;

/**
 * The URL services of each kind are provisioned from a server, which this stand-in has not: none
 * is selected, so nothing is launched and CRM is never launched automatically.
 */
public enum ServiceType
{
    CRM,
    FILESHARE_COLLABORATION,
    WEBCONFERENCING;

    private static final Logger sLog = Logger.getLogger(ServiceType.class);

    /**
     * @return the names of the selected services of this kind
     */
    public List<String> getNameOfSelectedService()
    {
        return new ArrayList<>();
    }

    /**
     * @return "always", "external" or "never"
     */
    public String getAutoLaunchType()
    {
        return "never";
    }

    public void raiseUserInteractionAnalytic()
    {
        sLog.info("User interaction with service type ", this);
    }

    public void launchSelectedService()
    {
        sLog.info("No selected service of type ", this, " to launch");
    }
}

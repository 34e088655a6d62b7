// Stands in for the host: its CommPortal service; the portal is a server that isn't here.
package net.java.dalvinix.communicator.impl.commportal;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import net.java.dalvinix.communicator.service.commportal.CommPortalService;

public class CommPortalServiceImpl implements CommPortalService
{
    private final PropertyChangeSupport mLocationListeners = new PropertyChangeSupport(this);

    /**
     * @return false: only the portal could say that the emergency location is missing
     */
    @Override
    public boolean isMissingEmergencyLocationInformation()
    {
        return false;
    }

    @Override
    public void addMissingLocationUpdateListener(PropertyChangeListener listener)
    {
        mLocationListeners.addPropertyChangeListener(listener);
    }
}

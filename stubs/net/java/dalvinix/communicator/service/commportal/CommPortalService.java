// Stands in for the host: its service for the CommPortal web portal.
package net.java.dalvinix.communicator.service.commportal;

import java.beans.PropertyChangeListener;

public interface CommPortalService
{
    boolean isMissingEmergencyLocationInformation();

    void addMissingLocationUpdateListener(PropertyChangeListener listener);
}

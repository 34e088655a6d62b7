// Stands in for the host: its conference (meetings) service.
package net.java.dalvinix.communicator.service.conference;

public interface ConferenceService
{
    /**
     * @return whether the user may host and join meetings
     */
    boolean isFullServiceEnabled();
}

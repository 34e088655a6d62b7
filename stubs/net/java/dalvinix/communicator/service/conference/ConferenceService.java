// Stands in for the host: its conference service.
package net.java.dalvinix.communicator.service.conference;

public interface ConferenceService
{
    /**
     * Told when a meeting invite the user sent does not reach the other party.
     */
    interface ConferenceFailureListener
    {
        void onInviteRejection(String chatAddress);

        void onInviteFailure(String chatAddress);
    }

    void addConferenceFailureListener(ConferenceFailureListener listener);

    void removeConferenceFailureListener(ConferenceFailureListener listener);
}

// Stands in for the host: its conference service, held in memory with no conference server.
package net.java.dalvinix.communicator.impl.conference;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.conference.ConferenceService;

public class ConferenceServiceImpl implements ConferenceService
{
    private final List<ConferenceFailureListener> mFailureListeners = new CopyOnWriteArrayList<>();

    @Override
    public void addConferenceFailureListener(ConferenceFailureListener listener)
    {
        mFailureListeners.add(listener);
    }

    @Override
    public void removeConferenceFailureListener(ConferenceFailureListener listener)
    {
        mFailureListeners.remove(listener);
    }

    /**
     * What the conference server reports when the other party rejects a meeting invite.
     */
    public void inviteRejected(String chatAddress)
    {
        for (ConferenceFailureListener listener : mFailureListeners)
        {
            listener.onInviteRejection(chatAddress);
        }
    }

    /**
     * What the conference server reports when a meeting invite cannot be delivered.
     */
    public void inviteFailed(String chatAddress)
    {
        for (ConferenceFailureListener listener : mFailureListeners)
        {
            listener.onInviteFailure(chatAddress);
        }
    }
}

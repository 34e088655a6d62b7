// Stands in for the host: the conference service, keeping the current meeting in memory.
package net.java.dalvinix.communicator.plugin.conference;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.util.Logger;

/**
 * One meeting at most, with an id and its participants. Starting it, adding to it or ending it
 * tells the ringing state listeners. What would open a window or reach the conference server
 * only logs.
 */
public class ConferenceServiceImpl implements ConferenceService
{
    private static final Logger sLog = Logger.getLogger(ConferenceServiceImpl.class);

    private final List<ConferenceRingingStateListener> mListeners = new CopyOnWriteArrayList<>();

    private final List<ConferenceFailureListener> mFailureListeners = new CopyOnWriteArrayList<>();

    private final Set<MetaContact> mParticipants = new HashSet<>();

    private String mConfId = "";

    @Override
    public void addConferenceRingingStateListener(ConferenceRingingStateListener listener)
    {
        mListeners.add(listener);
    }

    @Override
    public void removeConferenceRingingStateListener(ConferenceRingingStateListener listener)
    {
        mListeners.remove(listener);
    }

    @Override
    public synchronized String getConfId()
    {
        return mConfId;
    }

    /**
     * The meeting is joined as soon as it starts, so it never rings.
     */
    @Override
    public boolean isRinging()
    {
        return false;
    }

    /**
     * @return the participants of the current meeting
     */
    public synchronized Set<MetaContact> getParticipants()
    {
        return new HashSet<>(mParticipants);
    }

    @Override
    public void createOrAdd(boolean inviteOthersTab)
    {
        sLog.info("Create or add, invite others tab: ", inviteOthersTab);
        createOrAdd(new HashSet<>(), null);
    }

    @Override
    public void createOrAdd(Set<MetaContact> contacts, CallConference callToUplift)
    {
        boolean started;
        synchronized (this)
        {
            started = mConfId.isEmpty();
            if (started)
            {
                mConfId = UUID.randomUUID().toString();
            }
            mParticipants.addAll(contacts);
        }
        sLog.info("Meeting ", started ? "started" : "added to", " with ", contacts.size(),
                  " contacts, uplifting a call: ", callToUplift != null);
        fireRingingStateChanged();
    }

    @Override
    public void cancelMeeting()
    {
        boolean ended;
        synchronized (this)
        {
            ended = !mConfId.isEmpty();
            mConfId = "";
            mParticipants.clear();
        }
        sLog.info("Cancel meeting, one was running: ", ended);
        if (ended)
        {
            fireRingingStateChanged();
        }
    }

    private void fireRingingStateChanged()
    {
        for (ConferenceRingingStateListener listener : mListeners)
        {
            listener.onRingingStateChanged();
        }
    }

    @Override
    public void showScheduler()
    {
        sLog.info("Show scheduler");
    }

    @Override
    public void showScheduledConferences()
    {
        sLog.info("Show scheduled conferences");
    }

    @Override
    public void showJoinConferenceDialog()
    {
        sLog.info("Show join conference dialog");
    }

    @Override
    public void startCall(String email)
    {
        sLog.info("Start call");
    }

    @Override
    public void openChat(String email)
    {
        sLog.info("Open chat");
    }

    @Override
    public void confirmFirstTimeUseEducation()
    {
        sLog.info("Confirm first time use education");
    }

    @Override
    public void downloadConferenceApp()
    {
        sLog.info("Download conference app");
    }

    @Override
    public void useInBrowser()
    {
        sLog.info("Use in browser");
    }

    @Override
    public void confirmDontShowConfAppDownload()
    {
        sLog.info("Confirm don't show conference app download");
    }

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

    /**
     * Full service needs a conferencing licence, which comes from a server that is not here.
     */
    @Override
    public boolean isFullServiceEnabled()
    {
        return false;
    }
}

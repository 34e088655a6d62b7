// Stands in for the host: the conference (meeting) service.
package net.java.dalvinix.communicator.service.conference;

import java.util.Set;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.CallConference;

public interface ConferenceService
{
    /**
     * Told when the current meeting starts, ends or starts or stops ringing.
     */
    interface ConferenceRingingStateListener
    {
        void onRingingStateChanged();
    }

    void addConferenceRingingStateListener(ConferenceRingingStateListener listener);

    void removeConferenceRingingStateListener(ConferenceRingingStateListener listener);

    /**
     * @return the id of the current meeting, empty when there is none
     */
    String getConfId();

    boolean isRinging();

    /**
     * Starts a meeting, or adds to the current one, showing the window to pick who to invite.
     */
    void createOrAdd(boolean inviteOthersTab);

    /**
     * Starts a meeting with the contacts, or adds them to the current one, uplifting the call
     * if one is given.
     */
    void createOrAdd(Set<MetaContact> contacts, CallConference callToUplift);

    /**
     * Ends the current meeting.
     */
    void cancelMeeting();

    void showScheduler();

    void showScheduledConferences();

    void showJoinConferenceDialog();

    void startCall(String email);

    void openChat(String email);

    void confirmFirstTimeUseEducation();

    void downloadConferenceApp();

    void useInBrowser();

    void confirmDontShowConfAppDownload();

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

    /**
     * @return whether the user may host and join meetings
     */
    boolean isFullServiceEnabled();
}

/*
 * Bridges the WISPA meetings namespace to the conference service. Incoming list, create, update,
 * action and delete events are acked at once, then processed on WISPAProcessThread tasks handed to
 * ensureActionRuns. The conference, contact-list and configuration services arrive asynchronously
 * through a ServiceUtils callback, and the IM and SIP provider references arrive through
 * handleProviderAdded and handleProviderRemoved; all are kept in static fields that every handler
 * reads. Meeting state goes out as a MeetingList built from the current conference ID and ringing
 * flag. It is sent on list requests, on create or update conflicts and on every ringing change.
 * Licence or conferencing configuration changes swap in a new conference service and move the
 * ringing listener onto it.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Meetings;
import com.metaswitch.max.wispa.Messaging;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.MessageHelper;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PrivacyUtils;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.Hasher;
import org.jitsi.util.SanitiseUtils;

/**
 * Implements the ringing listener so addConferenceListeners can register this instance with the
 * conference service; ringing changes then flow into onRingingStateChanged.
 */
public class MeetingsNamespaceHandler extends PPSNamespaceHandler implements
    ConferenceService.ConferenceRingingStateListener
{
  private static final Logger sLog = Logger.getLogger(MeetingsNamespaceHandler.class);
  /**
   * The same namespace is used to register and to remove every event listener, and getNamespace
   * returns it.
   */
  private static final WISPANamespace NAMESPACE = WISPANamespace.MEETINGS;
  // Time after which we will not follow through on delayed actions such as
  // starting a meeting when a user has clicked the button
  public static final int TEN_SECONDS_IN_MS = 10000;

  /**
   * Set only when a SIP provider that exposes basic telephony is added, and cleared when a SIP
   * provider is removed; it is read only to look up a call to uplift into a meeting.
   */
  private static OperationSetBasicTelephony<?> sOpSetTelephony;
  private static MetaContactListService sMetaContactListService;
  private static ConferenceService sConferenceService;
  private static ConfigurationService sConfigurationService;

  /**
   * The IM provider and its account are set together on Jabber add and cleared together on
   * removal. createOrUpdateCommonHandler refuses to run unless both are set and the provider is
   * REGISTERED.
   */
  private static ProtocolProviderService sIMProviderService;
  private static AccountID sIMUserAccount;

  /**
   * Watched user config keys: a change to either one triggers refreshConferenceService.
   */
  private static final String IS_LICENCE_PROVISIONED =
      "net.java.dalvinix.communicator.plugin.conference.IS_LICENCE_PROVISIONED";
  private static final String CONFERENCING_ENABLED =
      "provisioning.cos.CONFERENCING_ENABLED";
  /**
   * Matches the quoted fetch_access_token value in the action's toString text. Java's dot does not
   * cross newlines, so the match stays on that field's line.
   */
  private static final Pattern ACCESS_TOKEN_PATTERN =
    Pattern.compile("fetch_access_token: \"(.*)\"");
  private static final Pattern ADDRESS_PATTERN = Pattern.compile("address: \"(.*)\"");

  /**
   * Kept as final fields so the exact object passed to addPropertyChangeListener is the one later
   * passed to remove. A fresh method reference is a new object and would not be found on removal.
   */
  private final PropertyChangeListener mLicenceStatusListener = this::onLicenceStatusChange;
  private final PropertyChangeListener mConferenceSetupListener = this::onConferenceSetupChange;

  public MeetingsNamespaceHandler(AbstractAPIConnector connector)
  {
    // The protocol names passed up are the two that handleProviderAdded and handleProviderRemoved
    // branch on.
    super(connector, new String[]{"Jabber", "SIP"});
    sLog.entry();

    // Runs once all three requested services are registered. Storing the services first matters,
    // because canRunActions only turns true after that, so processQueuedActions can then run the
    // work that was waiting.
    ServiceUtils.MultiServiceCallback conferenceListener = new ServiceUtils.MultiServiceCallback()
    {
      @Override
      public void onServicesRegistered()
      {
        sLog.info("Got all services");
        sConferenceService = WISPAActivator.getConferenceService();
        sMetaContactListService = WISPAActivator.getMetaContactListService();
        sConfigurationService = WISPAActivator.getConfigurationService();

        // Any queued actions can be run, since the services have now registered
        processQueuedActions();

        // Setup listeners
        addConferenceListeners();
        // Config listeners are only added here, so they exist only if the services arrived;
        // removeListeners null-checks sConfigurationService for the same reason.
        sConfigurationService.user().addPropertyChangeListener(IS_LICENCE_PROVISIONED,
                mLicenceStatusListener);
        sConfigurationService.user().addPropertyChangeListener(CONFERENCING_ENABLED,
                mConferenceSetupListener);
      }
    };

    // The callback above fires only when every class in this array is available.
    ServiceUtils.getServices(WISPAActivator.getBundleContext(),
        new Class[]{ConferenceService.class, MetaContactListService.class, ConfigurationService.class},
        conferenceListener);

    sLog.exit();
  }

  @Override
  public WISPANamespace getNamespace()
  {
    return NAMESPACE;
  }

  @Override
  public void addWispaEventListeners()
  {
    sLog.entry();
    super.addWispaEventListeners();
    // Each action is bound to its own handler, and removeListeners must remove this same set of
    // actions.
    mConnector.addEventListener(NAMESPACE, WISPAAction.LIST, this::handleList);
    mConnector.addEventListener(NAMESPACE, WISPAAction.CREATE, this::handleCreate);
    mConnector.addEventListener(NAMESPACE, WISPAAction.UPDATE, this::handleUpdate);
    mConnector.addEventListener(NAMESPACE, WISPAAction.ACTION, this::handleAction);
    mConnector.addEventListener(NAMESPACE, WISPAAction.DELETE, this::handleDelete);
    sLog.exit();
  }

  @Override
  public void removeListeners()
  {
    sLog.entry();
    super.removeListeners();
    mConnector.removeEventListener(NAMESPACE, WISPAAction.LIST);
    mConnector.removeEventListener(NAMESPACE, WISPAAction.CREATE);
    mConnector.removeEventListener(NAMESPACE, WISPAAction.UPDATE);
    mConnector.removeEventListener(NAMESPACE, WISPAAction.ACTION);
    mConnector.removeEventListener(NAMESPACE, WISPAAction.DELETE);

    // Null-safe, so teardown before the services callback has run does nothing here.
    removeConferenceListeners();
    if (sConfigurationService != null)
    {
      sConfigurationService.user().removePropertyChangeListener(IS_LICENCE_PROVISIONED, mLicenceStatusListener);
      sConfigurationService.user().removePropertyChangeListener(CONFERENCING_ENABLED, mConferenceSetupListener);
    }
    sLog.exit();
  }

  /**
   * Casts data according to the action, so a DATA or DELETED call must carry a Meeting and
   * DATA_LIST a MeetingList, or the cast throws ClassCastException.
   */
  @Override
  public void logMessage(WISPAAction event, MessageLite data)
  {
    // Logging in an overridden method means we don't end up adding unneeded
    // Protobuf serialisations for logging purposes in cases when logging is disabled.
    switch (event)
    {
      case DATA:
        final Meetings.Meeting meeting = (Meetings.Meeting) data;
        sLog.wispa("Sending a meetings data message for meeting with UID: "
            + Hasher.logHasher(meeting.getUid()));
        break;
      case DATA_LIST:
        final Meetings.MeetingList meetingList = (Meetings.MeetingList) data;
        logMeetingList(meetingList);
        break;
      case DELETED:
        final Meetings.Meeting deletedMeeting = (Meetings.Meeting) data;
        sLog.wispa("Sending a meetings deleted message for meeting with UID: "
            + Hasher.logHasher(deletedMeeting.getUid()));
        break;
      default:
        sLog.error("Unknown meetings wispa action: " + event);
        break;
    }
  }

  /**
   * Builds a single line such as "UID:a, UID:b, " with a trailing separator; an empty list logs
   * only the prefix.
   */
  private void logMeetingList(Meetings.MeetingList meetingList)
  {
    StringBuilder meetingsLog = new StringBuilder();
    meetingsLog.append("Sending a meetings datalist message for meetings: ");
    List<Meetings.Meeting> meetings = meetingList.getMeetingList();
    for (Meetings.Meeting meeting : meetings)
    {
      meetingsLog.append("UID:").append(meeting.getUid()).append(", ");
    }
    sLog.wispa(meetingsLog.toString());
  }

  @Override
  protected boolean canRunActions()
  {
    // True only after the services callback has stored both the conference and contact-list
    // services; the configuration service is not checked.
    return (sConferenceService != null && sMetaContactListService != null);
  }

  // Refresh the conference instance in case the current instance has
  // changed due to a licence or conferencing configuration change.
  private void refreshConferenceService()
  {
    ConferenceService conferenceService = WISPAActivator.getConferenceService();
    if (conferenceService != sConferenceService)
    {
      sLog.debug("Updating ConferenceService instance");
      removeConferenceListeners();

      sConferenceService = conferenceService;

      addConferenceListeners();
    }
  }

  /**
   * Element 0 of args is the wrapped protobuf payload and element 1 is the correlator. The ack
   * goes out before parsing, so the client is acked even when the payload later fails to parse.
   */
  public void handleAction(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
  {
    sLog.entry();

    sLog.wispa("Handle meeting action in message, correlator: "
        + args.get(1));

    // Ack straightaway
    ackSender.sendAckData();

    // Process asynchronously
    WISPAProcessThread processThread = new WISPAProcessThread( () ->
    {
      sLog.entry();

      final Meetings.MeetingAction requestedAction;
      try
      {
        requestedAction = Meetings.MeetingAction.parseFrom(MessageHelper.unwrapData((byte[]) args.get(0)));
      }
      catch (InvalidProtocolBufferException e)
      {
        sLog.error("Error parsing meeting action data: " + e);
        sLog.exit();
        return;
      }

      // The action's text can hold an access token and email addresses, so it is passed through
      // sanitiseAction before logging.
      sLog.wispa("Process meeting action, " + sanitiseAction(requestedAction.toString())
          + " in message, correlator: "
          + args.get(1));

      // The branches are checked in order and only the first true flag or present sub-message is
      // acted on. If a message sets several, the earlier branch wins; unset protobuf booleans read
      // false.
      if (requestedAction.getScheduleAMeeting())
      {
        sLog.info("Schedule a meeting action");
        sConferenceService.showScheduler();
      }
      else if (requestedAction.getViewScheduledMeetings())
      {
        sLog.info("View scheduled meetings action");
        sConferenceService.showScheduledConferences();
      }
      else if (requestedAction.getJoinAMeeting())
      {
        sLog.info("Show join conference UI action");
        sConferenceService.showJoinConferenceDialog();
      }
      else if (requestedAction.hasCreateMeetingWithOptions())
      {
        sLog.info("Got a CreateWithOptionsAction");
        final Meetings.CreateWithOptionsAction createWithOptions =
            requestedAction.getCreateMeetingWithOptions();

        // Only the invite_others tab gives true; any other tab value, including the default, gives
        // false.
        boolean inviteOthersTab =
            createWithOptions.getTabToShow() == Meetings.CreateMeetingTabToShow.invite_others;

        sConferenceService.createOrAdd(inviteOthersTab);
      }
      else if (requestedAction.hasStartTeamsCall())
      {
        sLog.info("Got a StartTeamsCallAction");
        final Meetings.StartTeamsCallAction startTeamsCall =
            requestedAction.getStartTeamsCall();

        // The email is read from the nested address message; if it is unset, the protobuf default
        // empty string is passed on.
        String microsoftEmail = startTeamsCall.getEmail().getAddress();
        sConferenceService.startCall(microsoftEmail);
      }
      else if (requestedAction.hasOpenTeamsChat())
      {
        sLog.info("Got an OpenTeamsChatAction");
        final Meetings.OpenTeamsChatAction openTeamsChat =
            requestedAction.getOpenTeamsChat();

        String microsoftEmail = openTeamsChat.getEmail().getAddress();
        sConferenceService.openChat(microsoftEmail);
      }
      else if (requestedAction.getFirstTimeUseEducationConfirmed())
      {
        sLog.info("Got a FirstTimeUseEducationConfirmedAction");
        sConferenceService.confirmFirstTimeUseEducation();
      }
      else if (requestedAction.getDownloadTeams())
      {
        sLog.info("Got a DownloadTeamsAction");
        sConferenceService.downloadConferenceApp();
      }
      else if (requestedAction.getUseTeamsInBrowser())
      {
        sLog.info("Got an UseTeamsInBrowserAction");
        sConferenceService.useInBrowser();
      }
      else if (requestedAction.getDontShowTeamsDownloadAgain())
      {
        sLog.info("Got a DontShowTeamsDownloadAgainAction");
        sConferenceService.confirmDontShowConfAppDownload();
      }
      else if (requestedAction.getFetchAccessToken().length() > 0)
      {
        sLog.info("Got an FetchAccessTokenAction");
        PreLoginUtils.currentGraphAPIToken =
                requestedAction.getFetchAccessToken();
      }
      else
      {
       sLog.error("Unknown meeting action");
      }

     sLog.exit();
    });
    ensureActionRuns("processMeetingAction", processThread);

    sLog.exit();
  }

  /**
   * A utility method for sanitising meeting actions.
   * It hashes any access token and address values found in the string.
   *
   * @param str string value of the action for matching.
   * @return the string with matched values hashed, or the original string if nothing matched.
   */
  private String sanitiseAction(String str)
  {
    return SanitiseUtils.sanitiseAllMatchedPatterns(str, List.of(
            ACCESS_TOKEN_PATTERN, ADDRESS_PATTERN), Hasher::logHasher);
  }

  /**
   * The payload is never read; any delete request cancels the current meeting.
   */
  public void handleDelete(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
  {
    sLog.entry();

    sLog.wispa("Handle cancelling meeting");

    // Ack straightaway
    ackSender.sendAckData();

    // Process asynchronously
    WISPAProcessThread processThread = new WISPAProcessThread( () ->
    {
      sLog.entry();
      sConferenceService.cancelMeeting();
    });
    ensureActionRuns("handleDelete", processThread);

    sLog.exit();
  }

  /**
   * The payload is ignored; the reply is the current meeting list sent as a DATA_LIST event.
   */
  public void handleList(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
  {
    sLog.entry();
    sLog.debug("Asked to handle list in message, correlator: "
        + args.get(1));

    // Ack straightaway
    ackSender.sendAckData();

    // Process asynchronously
    WISPAProcessThread processThread = new WISPAProcessThread( () ->
    {
      sLog.debug("Process list meetings in message, correlator: "
          + args.get(1));

      sendMeetingsList();
    });
    ensureActionRuns("processListMeetings", processThread);

    sLog.exit();
  }

  public void handleCreate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
  {
    sLog.entry();
    sLog.wispa("Handle create meeting in message, correlator: "
        + args.get(1));

    // Ack straightaway
    ackSender.sendAckData();

    // Process asynchronously
    WISPAProcessThread processThread = new WISPAProcessThread( () ->
    {
      sLog.debug("Process create meetings in message, correlator: "
          + args.get(1));

      // Currently we don't support having multiple concurrent
      // meetings, so report the existing one.
      if (!sConferenceService.getConfId().isEmpty())
      {
        sLog.info("Asked to create a meeting, but already in one.");
        sendMeetingsList();
      }
      createOrUpdateCommonHandler(args);
    });
    ensureActionRuns("processCreateMeeting", processThread);

    sLog.exit();
  }

  public void handleUpdate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
  {
    sLog.entry();
    sLog.wispa("Handle update meeting in message, correlator: "
        + args.get(1));

    // Ack straightaway
    ackSender.sendAckData();

    // Process asynchronously
    WISPAProcessThread processThread = new WISPAProcessThread( () ->
    {
      sLog.debug("Process update meetings in message, correlator: "
          + args.get(1));

      // If there is no meeting to update, report the empty list.
      if (sConferenceService.getConfId().isEmpty())
      {
        sLog.info("Asked to update meeting, but there isn't one.");
        sendMeetingsList();
      }
      createOrUpdateCommonHandler(args);
    });
    ensureActionRuns("processUpdateMeeting", processThread);

    sLog.exit();
  }

  /**
   * Runs on a second WISPAProcessThread that carries the time the request was taken. The request
   * is dropped if that thread starts at least ten seconds later: a request at 1000 ms that starts
   * at 11000 ms gives 10000, which is not below TEN_SECONDS_IN_MS.
   */
  private void createOrUpdateCommonHandler(MultiTypeArgs args)
  {
    sLog.entry();
    long timeOfRequest = System.currentTimeMillis();

    WISPAProcessThread processThread = new WISPAProcessThread( () ->
    {
      sLog.entry();

      if ((System.currentTimeMillis() - timeOfRequest) >= TEN_SECONDS_IN_MS)
      {
        sLog.warn("We've waited too long, so don't start the meeting");
        return;
      }

      // A registered IM account is required because each invitee is resolved against that
      // account's unique ID below.
      if (sIMProviderService == null || (sIMProviderService.getRegistrationState() != RegistrationState.REGISTERED)
          || sIMUserAccount == null)
      {
        sLog.warn("We don't have the required IM service (" + sIMProviderService
            + ") or account (" + ((sIMUserAccount != null) ? sIMUserAccount.getLoggableAccountID() : null)
            + ") correctly registered so we can't send a meeting invite.");
        return;
      }

      final Meetings.Meeting requestedMeeting;
      try
      {
        requestedMeeting = Meetings.Meeting.parseFrom(MessageHelper.unwrapData((byte[]) args.get(0)));
      }
      catch (InvalidProtocolBufferException e)
      {
        sLog.error("Error parsing meeting data: " + e);
        sLog.exit();
        return;
      }

      // The meeting text includes chat addresses, which are sanitised before logging.
      sLog.wispa("Process create or update meeting, " + PrivacyUtils.sanitiseChatAddress(requestedMeeting.toString())
          + " in message, correlator: "
          + args.get(1));

      // From the requested list, work out what MetaContacts to include
      // in the group chat address
      Iterator<Messaging.ChatAddress> inviteeAddresses = requestedMeeting.getRemotePartyList().iterator();
      String imAddress;
      MetaContact inviteeContact;
      // We use a set to avoid duplicating contacts due to them appearing multiple times on the chat address,
      // kept in the order they were asked for
      Set<MetaContact> invitees = new LinkedHashSet<>();
      while (inviteeAddresses.hasNext())
      {
        imAddress = inviteeAddresses.next().getValue();
        sLog.debug("Look for contact with address " + Hasher.logHasher(imAddress));
        inviteeContact = sMetaContactListService.findMetaContactByContact(imAddress,
            sIMUserAccount.getAccountUniqueID());
        if (inviteeContact != null)
        {
          invitees.add(inviteeContact);
        }
        else
        {
          sLog.warn("Unexpectedly didn't find a contact with matching IM address for "
                  + Hasher.logHasher(imAddress));
        }
      }

      // Check whether there's a call we're being asked to uplift.
      String upliftID = requestedMeeting.getUpliftCall();
      CallConference upliftCall = null;
      // An empty uplift ID, the protobuf default, means there is no call to uplift.
      if ((upliftID != null) && !upliftID.isEmpty())
      {
        // A missing telephony operation set abandons the whole request, whereas a call that cannot
        // be found only leaves upliftCall null and the meeting is still created.
        if (sOpSetTelephony == null)
        {
          sLog.error("The telephony operation set should not be null since we're uplifting a call to a meeting.");
          return;
        }

        Call call = sOpSetTelephony.getCall(upliftID);
        if (call != null)
        {
          sLog.debug("Found active call to uplift: " + upliftID);
          upliftCall = call.getConference();
        }
        else
        {
          sLog.warn("Failed to find the call to uplift, likely just ended");
        }
      }

      // Create the conference
      sConferenceService.createOrAdd(invitees, upliftCall);

      sLog.exit();
    });
    ensureActionRuns("processCreateMeeting", processThread);

    sLog.exit();
  }

  // Sends the current meeting, if any, along with whether it is ringing.
  private void sendMeetingsList()
  {
    sLog.entry();

    // Prepare the meeting list
    final Meetings.MeetingList.Builder meetingList = Meetings.MeetingList.newBuilder();

    // The result is used with isEmpty directly, so the conference service must return a non-null
    // ID.
    String meetingId = sConferenceService.getConfId();

    if (!meetingId.isEmpty())
    {
      sLog.debug("Send non-empty MeetingList");
      Meetings.Meeting.Builder newMeeting = Meetings.Meeting.newBuilder()
          .setUid(meetingId)
          .setIsRinging(sConferenceService.isRinging());
      meetingList.addMeeting(newMeeting);
    }
    else
    {
      sLog.debug("Send empty MeetingList");
    }

    sendEvent(WISPAAction.DATA_LIST, meetingList.build());
    sLog.exit();
  }

  /**
   * Only the access-token motion type is handled: the client is sent a MeetingMotion with
   * fetchAccessToken set. A token in the reply comes back through the fetch-access-token branch of
   * handleAction.
   */
  public void notifyMeetingMotion(WISPAMotion wispaMotion)
  {
    sLog.entry();

    sLog.wispa("Handling meeting motion.");

    switch (wispaMotion.getType())
    {
      case FETCH_GRAPH_API_ACCESS_TOKEN:
        sLog.info("Notifying Electron to create Graph API access token for meeting ID creation");
        Meetings.MeetingMotion meetingMotion = Meetings.MeetingMotion
                .newBuilder().setFetchAccessToken(true).build();
        sendEvent(WISPAAction.MOTION, meetingMotion);
        break;
      default:
        sLog.error("Unknown meeting wispa motion: " + wispaMotion.getType());
        break;
    }

    sLog.exit();
  }

  /**
   * For Jabber, this handler registers for registration changes and stores the provider and
   * account. For SIP, the provider is only stored when it offers basic telephony. Other protocols
   * change nothing, but queued actions are retried after any provider is added.
   */
  @Override
  void handleProviderAdded(ProtocolProviderService provider)
  {
    sLog.entry(provider);

    if (provider.getProtocolName().equals("Jabber"))
    {
      sLog.debug("Add IM provider");

      provider.addRegistrationStateChangeListener(this);
      sIMProviderService = provider;
      sIMUserAccount = provider.getAccountID();
    }
    else if (provider.getProtocolName().equals("SIP"))
    {
      sLog.debug("Add SIP provider");
      OperationSetBasicTelephony<?> opSetTelephony =
          provider.getOperationSet(OperationSetBasicTelephony.class);

      if (opSetTelephony != null)
      {
        sLog.info("Telephony provider added: " + provider);
        sOpSetTelephony = opSetTelephony;
      }
    }

    processQueuedActions();

    sLog.exit();
  }

  /**
   * Reverses handleProviderAdded for each protocol. After removal, create or update requests stop
   * at the IM check, and uplift requests stop at the telephony check.
   */
  @Override
  void handleProviderRemoved(ProtocolProviderService provider)
  {
    sLog.entry("Remove listeners for provider ", provider);

    if (provider.getProtocolName().equals("Jabber"))
    {
      sLog.debug("Remove IM provider: " + provider);
      provider.removeRegistrationStateChangeListener(this);
      sIMProviderService = null;
      sIMUserAccount = null;
    }
    else if (provider.getProtocolName().equals("SIP"))
    {
      sLog.debug("Remove SIP provider: " + provider);
      sOpSetTelephony = null;
    }

    sLog.exit();
  }

  /**
   * Called by the conference service. It sends the refreshed list from a thread submitted directly
   * to mThreadingService instead of through ensureActionRuns.
   */
  public void onRingingStateChanged()
  {
    sLog.entry();
    WISPAProcessThread processThread = new WISPAProcessThread(() ->
    {
      sLog.info("Ringing state changed, sending current meeting list");
      sendMeetingsList();
    });
    mThreadingService.submit("notifyNewRingingState", processThread);
    sLog.exit();
  }

  /**
   * Both config listeners do the same thing: they re-fetch the conference service and move the
   * ringing listener if the instance changed.
   */
  public void onLicenceStatusChange(PropertyChangeEvent evt)
  {
    refreshConferenceService();
  }

  public void onConferenceSetupChange(PropertyChangeEvent evt)
  {
    refreshConferenceService();
  }

  /**
   * Null-safe, so calls made before the services callback, or after a refresh that returned null,
   * do nothing.
   */
  private void addConferenceListeners()
  {
    // Add conference listener
    if (sConferenceService != null)
    {
      sConferenceService.addConferenceRingingStateListener(this);
    }
  }

  /**
   * Must run against the instance the listener was added to, which is why refreshConferenceService
   * calls it before replacing sConferenceService.
   */
  private void removeConferenceListeners()
  {
    // Remove conference listener
    if (sConferenceService != null)
    {
      sConferenceService.removeConferenceRingingStateListener(this);
    }
  }
}

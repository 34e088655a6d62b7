/*
 * Serves the settings namespace of a Socket.IO API: it answers get, action and update events from
 * a client, and it pushes a protobuf Settings snapshot whenever local state changes. The
 * constructor waits for platform services and stores them in static fields.
 * Configuration-property, display-detail, mute, class-of-service and conference callbacks all lead
 * into notifyUpdateSettings, which runs sendSettings on a WISPAProcessThread through
 * ensureActionRuns. Class-of-service results are kept in instance fields and read back when the
 * call section is built. Until the UI, avatar and class-of-service services are set, only a
 * reduced message carrying the Java locale is sent.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.SettingsOuterClass;

import java.beans.PropertyChangeEvent;

import net.java.dalvinix.communicator.impl.gui.main.ServiceType;
import net.java.dalvinix.communicator.impl.gui.main.account.NewAccountDialog;
import net.java.dalvinix.communicator.impl.gui.main.presence.avatar.SelectAvatarService;
import net.java.dalvinix.communicator.plugin.callmanager.bcm.BCMDataHandler;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.MessageHelper;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalAvatarChangeEvent;
import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalDisplayDetailsListener;
import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalDisplayNameChangeEvent;
import net.java.dalvinix.communicator.service.gui.ConfigurationContainer;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.gui.UrlCreatorEnum;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.notification.NotificationHandler;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.notification.SoundNotificationHandler;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Base64;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.util.Hasher;

/**
 * Acts as a display-details listener and a class-of-service callback, so display-name changes,
 * avatar changes and a new CoS result all cause the settings to be sent again.
 */
public class SettingsNamespaceHandler extends NamespaceHandler
                                      implements GlobalDisplayDetailsListener,
                                                 CPCosGetterCallback
{
  private static final Logger sLog =
          Logger.getLogger(SettingsNamespaceHandler.class);

  /**
   * Used both to register and remove the event listeners and as the value returned by
   * getNamespace, so the two always match.
   */
  private static final WISPANamespace NAMESPACE = WISPANamespace.SETTINGS;

  /**
   * Read from the user scope; when it is absent, buildGeneralSettings falls back to the display
   * details service.
   */
  private static final String GLOBAL_DISPLAY_NAME = "net.java.dalvinix.communicator.impl.gui.main.presence.GLOBAL_DISPLAY_NAME";
  /**
   * Read from the global scope with an empty-string default, so the account number is never null
   * in the message.
   */
  private static final String PROPERTY_ACTIVE_USER =
          "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";
  /**
   * Read from the user scope; DEFAULT_EAS_REGION is used when the property is unset.
   */
  private static final String PROPERTY_EAS_REGION =
          "net.java.dalvinix.communicator.impl.protocol.commportal.EAS_REGION";
  /**
   * Read from the global scope by both the full and the reduced settings paths, so the locale is
   * sent even before the other services are ready.
   */
  static final String PROPERTY_JAVA_LOCALE =
          "net.java.dalvinix.communicator.service.resources.JavaLocale";
  /**
   * Watched only after the conference service registers; a change leads to
   * refreshConferenceService.
   */
  private static final String IS_LICENCE_PROVISIONED =
          "net.java.dalvinix.communicator.plugin.conference.IS_LICENCE_PROVISIONED";
  private static final String CONFERENCING_ENABLED =
          "provisioning.cos.CONFERENCING_ENABLED";

  private static final String DEFAULT_EAS_REGION = "US";

  /**
   * A global-scope boolean that is read with a default of false and that only
   * setMinimiseDialogSeen writes, always as true.
   */
  static final String SEEN_MINIMISE_DIALOG =
      "net.java.dalvinix.communicator.plugin.SEEN_MINIMISE_DIALOG";

  /**
   * These static references start as null and are filled by the constructor's service callbacks.
   * They are shared by every instance, and the null checks in canRunActions and
   * canSendFullSettingsEvent depend on them.
   */
  private static UIService sUIService;
  private static ConferenceService sConferenceService;
  private static SelectAvatarService sSelectAvatarService;
  private static ConfigurationService sConfigurationService;
  private static NotificationService sNotificationService;
  private static ImageLoaderService sImageLoaderService;
  private static GlobalDisplayDetailsService sGlobalDisplayDetailsService;
  private static ClassOfServiceService sClassOfServiceService;
  private static AnalyticsService sAnalyticsService;

  /**
   * These per-instance values keep their defaults of NONE, CTD_NONE and false until onCosReceived
   * overwrites them. buildCallSettings copies them into each outgoing message.
   */
  private SettingsOuterClass.ClickToDialType sClickToDialType =
          SettingsOuterClass.ClickToDialType.CTD_NONE;
  private SettingsOuterClass.CallManagerType sCallManagerType =
          SettingsOuterClass.CallManagerType.NONE;
  private boolean sCallJumpEnabled = false;
  private boolean sVoicemailEnabled = false;

  /**
   * The constructor registers three separate service waits: one for the full service set, one for
   * the configuration service alone, and one for the conference service. Each wait can fire
   * independently.
   */
  public SettingsNamespaceHandler(AbstractAPIConnector connector)
  {
    super(connector);

    // Runs once every class listed in the getServices call below is registered. It stores the
    // services, subscribes to display-detail changes, and asks for the class of service, whose
    // result arrives later in onCosReceived.
    ServiceUtils.MultiServiceCallback listener = new ServiceUtils.MultiServiceCallback()
    {
      @Override
      public void onServicesRegistered()
      {
        sUIService = WISPAActivator.getUIService();
        sAnalyticsService = WISPAActivator.getAnalyticsService();
        sNotificationService = WISPAActivator.getNotificationService();
        sImageLoaderService = WISPAActivator.getImageLoaderService();
        sConfigurationService = WISPAActivator.getConfigurationService();
        sSelectAvatarService = WISPAActivator.getSelectAvatarService();
        sGlobalDisplayDetailsService = WISPAActivator.getGlobalDisplayDetailsService();
        sGlobalDisplayDetailsService.addGlobalDisplayDetailsListener(SettingsNamespaceHandler.this);
        sClassOfServiceService = WISPAActivator.getClassOfServiceService();
        sClassOfServiceService.getClassOfService(SettingsNamespaceHandler.this);

        // Registers one listener for each URL-service property. Each category gets indices 1 to 5
        // with "enabled" and "name", plus "selectedservices", which makes 11 per category and 33
        // in total. One key formed this way is "...urlservices.crm.1.enabled".
        String[] serviceCategories = {"crm", "webconf", "collab"};
        String[] propertySuffixes = {"enabled", "name"};

        for (String serviceCategory : serviceCategories)
        {
          String basePrefix = "net.java.dalvinix.communicator.impl.gui.main.urlservices." + serviceCategory + ".";
          for (int index = 1; index <= 5; index++)
          {
            for (String propertySuffix : propertySuffixes)
            {
              String property = basePrefix + index + "." + propertySuffix;
              sConfigurationService.user().addPropertyChangeListener(property,
                      (e) -> SettingsNamespaceHandler.this.notifyUpdateSettings());
            }
          }
          sConfigurationService.user().addPropertyChangeListener(basePrefix + "selectedservices",
                  (e) -> SettingsNamespaceHandler.this.notifyUpdateSettings());
        }

        // The contact-center keys here are the same keys that buildContactCenterSettings reads:
        // the three base properties plus allowedurl.1 to allowedurl.8, which is 11 listeners.
        String contactCenterPrefix = "net.java.dalvinix.communicator.impl.gui.main.urlservices.contactcenter.";
        String[] contactCenterSuffixes = {"enabled", "name", "url"};
        for (String contactCenterSuffix : contactCenterSuffixes)
        {
          String property = contactCenterPrefix + contactCenterSuffix;
          sConfigurationService.user().addPropertyChangeListener(property,
                  (e) -> SettingsNamespaceHandler.this.notifyUpdateSettings());
        }

        for (int index = 1; index <= 8; index++)
        {
          String property = contactCenterPrefix + "allowedurl." + index;
          sConfigurationService.user().addPropertyChangeListener(property,
                  (e) -> SettingsNamespaceHandler.this.notifyUpdateSettings());
        }

        // The notification service is not among the awaited classes, so it may be null here. The
        // handler-added listener covers sound handlers registered later, and the loop covers those
        // that already exist.
        if (sNotificationService != null)
        {
          sNotificationService.addHandlerAddedListener(new NotificationService.HandlerAddedListener()
          {
            public void onHandlerAdded(NotificationHandler handler)
            {
              SettingsNamespaceHandler.this.addMuteListener(handler);
            }
          });
          for (NotificationHandler handler : sNotificationService.getActionHandlers("SoundAction"))
          {
            SettingsNamespaceHandler.this.addMuteListener(handler);
          }
        }

        // Called only after every field above is assigned, so any queued work that then runs finds
        // these services set.
        processQueuedActions();
      }
    };

    ServiceUtils.getServices(WISPAActivator.getBundleContext(),
            new Class[]{UIService.class,
            ConfigurationService.class,
            ImageLoaderService.class,
            GlobalDisplayDetailsService.class,
            ClassOfServiceService.class,
            AnalyticsService.class,
            SelectAvatarService.class},
            listener);

    // A separate wait on the configuration service alone lets canRunActions turn true before the
    // full set arrives. Actions can then run, and sendSettings takes its reduced, locale-only
    // path.
    ServiceUtils.ServiceCallback<ConfigurationService> configServiceRegisteredListener =
            new ServiceUtils.ServiceCallback<ConfigurationService>()
    {
      @Override
      public void onServiceRegistered(ConfigurationService service)
      {
        sConfigurationService = WISPAActivator.getConfigurationService();
        processQueuedActions();
      }
    };

    ServiceUtils.getService(WISPAActivator.getBundleContext(), ConfigurationService.class,
            configServiceRegisteredListener);

    // When the conference service appears, this callback stores it, watches the licence and
    // conferencing properties, and sends settings so the meetings section reflects the new
    // service. It uses sConfigurationService, which the other callbacks assign.
    ServiceUtils.ServiceCallback<ConferenceService> conferenceListener =
            new ServiceUtils.ServiceCallback<ConferenceService>()
    {
      @Override
      public void onServiceRegistered(ConferenceService service)
      {
        sConferenceService = WISPAActivator.getConferenceService();
        sConfigurationService.user().addPropertyChangeListener(IS_LICENCE_PROVISIONED,
                SettingsNamespaceHandler.this::onLicenceStatusChange);
        sConfigurationService.user().addPropertyChangeListener(CONFERENCING_ENABLED,
                SettingsNamespaceHandler.this::onConferenceSetupChange);
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
          sLog.entry();
          sLog.debug("Conference service is registered, send settings");
          sendSettings();
          sLog.exit();
        });
        ensureActionRuns("processConferenceRegistered", processThread);
      }
    };

    ServiceUtils.getService(WISPAActivator.getBundleContext(), ConferenceService.class, conferenceListener);
  }

  /**
   * Sends settings as soon as a client registers, or once the configuration service is there, so
   * it does not have to request them first.
   */
  @Override
  void handleRegister(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
  {
    // The base registration runs first, and then the settings are pushed to the new client.
    super.handleRegister(client, args, ackSender);
    sLog.debug("Settings registered, sending settings");
    ensureActionRuns("sendSettingsOnRegister", new WISPAProcessThread(this::sendSettings));
  }

  /**
   * The event is acknowledged at once, before any work. If the UI, avatar or class-of-service
   * services are not yet set, the action is dropped rather than deferred. Element 0 of args is the
   * wrapped payload and element 1 is the correlator used in logging.
   */
  public void handleAction(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
  {
    sLog.entry();
    sLog.wispa("Handle settings action in message, correlator: " + args.get(1));
    ackSender.sendAckData();

    if(!canSendFullSettingsEvent())
    {
      return;
    }

    WISPAProcessThread processThread = new WISPAProcessThread(() ->
    {
      sLog.entry();

      SettingsOuterClass.SettingsAction settingsAction;
      try
      {
        // The payload is unwrapped and then parsed; a malformed payload is logged and the action
        // is abandoned.
        settingsAction = SettingsOuterClass.SettingsAction.parseFrom(
                MessageHelper.unwrapData((byte[])args.get(0)));
      }
      catch(InvalidProtocolBufferException e)
      {
        sLog.error("Error parsing settings action data: " + e);
        sLog.exit();
        return;
      }
      sLog.wispa("Process settings action, " + settingsAction.toString() + " in message, correlator: " + args.get(1));

      // Only the first matching branch runs. viewSettings is tested for presence, while the other
      // actions are tested as booleans, so a message with several flags set opens only one view.
      if(settingsAction.hasViewSettings())
      {
        sLog.info("Show settings UI action");
        sAnalyticsService.onEvent(AnalyticsEventType.OPENING_SETTINGS);
        String tab;
        // The switch works on the raw numeric value, so an unknown tab number falls to the default
        // and opens the General tab.
        switch(settingsAction.getViewSettingsValue())
        {
          case SettingsOuterClass.SettingsTab.SETTINGS_TAB_GENERAL_VALUE:
            tab = "service.gui.GENERAL";
            break;
          case SettingsOuterClass.SettingsTab.SETTINGS_TAB_CALLS_VALUE:
            tab = "service.gui.CALLS";
            break;
          case SettingsOuterClass.SettingsTab.SETTINGS_TAB_CHAT_VALUE:
            tab = "service.gui.CHAT";
            break;
          case SettingsOuterClass.SettingsTab.SETTINGS_TAB_AUDIO_VALUE:
            tab = "impl.neomedia.configform.AUDIO";
            break;
          case SettingsOuterClass.SettingsTab.SETTINGS_TAB_VIDEO_VALUE:
            tab = "impl.neomedia.configform.VIDEO";
            break;
          case SettingsOuterClass.SettingsTab.SETTINGS_TAB_UC_SERVICES_VALUE:
            tab = "service.gui.UC_SERVICES";
            break;
          default:
            tab = "service.gui.GENERAL";
            break;
        }
        // The tab keys are resource keys and are translated before use, because setSelected
        // selects a tab by its localized title.
        String tabTitle = WISPAActivator.getResourceService().getI18NString(tab);
        ConfigurationContainer settingsWindow = sUIService.getConfigurationContainer();
        settingsWindow.setSelected(tabTitle);
        settingsWindow.setVisible(true);
      }
      else if(settingsAction.getViewChangeAvatar())
      {
        sLog.info("Show change avatar action");
        if (sSelectAvatarService != null)
        {
          sSelectAvatarService.handleChooseAvatar();
        }
      }
      else if(settingsAction.getViewCallParkOrbits())
      {
        sLog.info("Show call park action");
        sUIService.showCallParkWindow();
      }
      else if (settingsAction.getViewCommportalAccount())
      {
        sLog.info("Show commPortal account in the browser");
        sUIService.showBrowserService(UrlCreatorEnum.SETTINGS);
      }
      else if (settingsAction.getViewCommportalApps())
      {
        sLog.info("Show commPortal apps in the browser");
        sUIService.showBrowserService(UrlCreatorEnum.APPLICATIONS);
      }
      else if (settingsAction.getViewCommportalGroup())
      {
        sLog.info("Show commPortal group in the browser");
        sUIService.showBrowserService(UrlCreatorEnum.GROUPS);
      }
      else if (settingsAction.getViewCallManager())
      {
        sLog.info("Show call manager in the browser");
        sUIService.showBrowserService(UrlCreatorEnum.CALL_MANAGER);
      }
      else if (settingsAction.getViewSignInToChat())
      {
        sLog.info("Show sign in to chat UI action");
        // Sign-in enables the existing IM account when one exists; otherwise it opens the
        // new-account dialog.
        AccountID imAccount = AccountUtils.getImAccount();
        if (imAccount != null)
        {
          AccountUtils.enableAccount(imAccount);
        }
        else
        {
          sLog.warn("No account found. Prompt chat account login.");
          NewAccountDialog.showNewAccountDialog();
        }
      }
      else if(settingsAction.getViewFileSharingService())
      {
        sLog.info("Show configured file sharing service in the browser");
        ServiceType.FILESHARE_COLLABORATION.raiseUserInteractionAnalytic();
        ServiceType.FILESHARE_COLLABORATION.launchSelectedService();
      }
      else if (settingsAction.getViewWebConferencingService())
      {
        sLog.info("Show configured web conferencing service in the browser");
        ServiceType.WEBCONFERENCING.raiseUserInteractionAnalytic();
        ServiceType.WEBCONFERENCING.launchSelectedService();
      }
      else
      {
        sLog.error("Unknown settings action");
      }

      sLog.exit();
    });
    ensureActionRuns("processSettingsAction", processThread);
    sLog.exit();
  }

  /**
   * The client gets an ack first, and the reply follows as a separate DATA event. Whether that
   * event is full or reduced is decided when sendSettings runs, not when the request arrives.
   */
  public void handleGet(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
  {
    sLog.entry();
    sLog.wispa("Handle get settings in message, correlator: " + args.get(1));
    ackSender.sendAckData();

    WISPAProcessThread processThread = new WISPAProcessThread(() ->
    {
      sLog.entry();
      sLog.wispa("Process get settings in message, correlator: " + args.get(1));
      sendSettings();
      sLog.exit();
    });

    ensureActionRuns("processSettingsGet", processThread);
    sLog.exit();
  }

  /**
   * Of the incoming settings, only two general fields are acted on. Ringing suppression is applied
   * only when the field is present. The minimise-dialog flag is only ever set: a false value is
   * ignored and never clears it. Settings are sent back only in the minimise-dialog branch.
   */
  public void handleUpdate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
  {
    sLog.entry();
    sLog.wispa("Asked to handle update settings in message, correlator: " + args.get(1));
    ackSender.sendAckData();

    WISPAProcessThread processThread = new WISPAProcessThread(() ->
    {
      sLog.entry();
      SettingsOuterClass.Settings settings;

      try
      {
        settings = SettingsOuterClass.Settings.parseFrom(MessageHelper.unwrapData((byte[])args.get(0)));
      }
      catch(InvalidProtocolBufferException e)
      {
        sLog.error("Error parsing update settings data: " + e);
        sLog.exit();
        return;
      }

      sLog.wispa("Process update settings in message, correlator: " + args.get(1));

      SettingsOuterClass.GeneralSettings generalSettings = settings.getGeneral();
      if (generalSettings.hasRingingSuppressed())
      {
        updateRingingSuppressed(generalSettings.getRingingSuppressed());
      }

      if (generalSettings.getSeenMinimiseDialog())
      {
        setMinimiseDialogSeen();
        sendSettings();
      }
    });

    ensureActionRuns("processSettingsGet", processThread);
    sLog.exit();
  }

  /**
   * Chooses between two message shapes. The full shape has every section built from live services.
   * The reduced shape has only the Java locale, with the remaining sections left empty.
   */
  private void sendSettings()
  {
    sLog.entry();

    if (canSendFullSettingsEvent())
    {
      SettingsOuterClass.Settings settings = SettingsOuterClass.Settings.newBuilder()
              .setGeneral(buildGeneralSettings())
              .setMeetings(buildMeetingsSettings())
              .setMessaging(buildMessagingSettings())
              .setCall(buildCallSettings())
              .setWebAppIntegrations(buildWebAppIntegrationsSettings())
              .setContactCenter(buildContactCenterSettings())
              .build();

      // Settings that can only be changed outside of the client app are
      // checked here to see whether any of them are turned on.
      boolean somethingEnabled =
              settings.getMeetings().getEnabled() ||
                      settings.getCall().getVoipAllowed() ||
                      settings.getCall().getVoicemailEnabled() ||
                      settings.getMessaging().getEnabled();

      // The flag is only logged and does not change what is sent.
      sLog.info("Is something enabled? " + somethingEnabled);

      // Sent with the DATA action, which is the only action that logMessage accepts for this
      // namespace.
      sendEvent(WISPAAction.DATA, settings);
      sLog.exit();
    }
    else
    {
      // Services haven't come up yet, so only send the Java locale
      SettingsOuterClass.GeneralSettings general = SettingsOuterClass.GeneralSettings.newBuilder()
              .setJavaLocale(sConfigurationService.global().getString(PROPERTY_JAVA_LOCALE)).build();
      // Each section is set to an empty message, so the receiver still finds every section in the
      // message, holding default values.
      SettingsOuterClass.Settings settings = SettingsOuterClass.Settings.newBuilder()
              .setGeneral(general)
              .setMeetings(SettingsOuterClass.MeetingsSettings.newBuilder().build())
              .setMessaging(SettingsOuterClass.MessagingSettings.newBuilder().build())
              .setCall(SettingsOuterClass.CallSettings.newBuilder().build())
              .setWebAppIntegrations(SettingsOuterClass.WebAppIntegrationsSettings.newBuilder().build())
              .setContactCenter(SettingsOuterClass.ContactCenterSettings.newBuilder().build())
              .build();

      sLog.info("Services not up yet, sending only Java locale");

      sendEvent(WISPAAction.DATA, settings);
    }

    sLog.exit();
  }

  /**
   * Collects the profile and general flags from the configuration, display details, contact source
   * and notification services. Its result is one section of the full message.
   */
  private SettingsOuterClass.GeneralSettings.Builder buildGeneralSettings()
  {
    sLog.entry();

    ByteString avatarBytes = null;
    BufferedImageFuture avatar = sGlobalDisplayDetailsService.getGlobalDisplayAvatar();

    // Both images are Base64-encoded before comparison. If the current avatar equals the default
    // photo, or there is no avatar, profilePicture is left unset.
    if (avatar != null)
    {
      // Get the default avatar
      ByteString defaultUserPhotoBytes = ByteString.copyFrom(Base64.encode(
              sImageLoaderService.getImage(ImageLoaderService.DEFAULT_USER_PHOTO).getBytes()));

      ByteString currentAvatarBytes = ByteString.copyFrom(Base64.encode((avatar.getBytes())));

      // Compare the default avatar with the set avatar if they differ the avatarBytes will be set.
      if (!defaultUserPhotoBytes.equals(currentAvatarBytes))
      {
        avatarBytes = currentAvatarBytes;
      }
    }

    // Example: with subscriber type "BusinessGroupLine", a non-null business group and a group
    // list length of 3, the result is BG_GROUP_MEMBER. With a length of 0 it is BG_LINE. Any other
    // subscriber type, or a null business group, keeps BG_NONE.
    SettingsOuterClass.BGLineType bgLineType = SettingsOuterClass.BGLineType.BG_NONE;
    if ("BusinessGroupLine".equals(ConfigurationUtils.getSubscriberType()) &&
            ConfigurationUtils.getEASBusinessGroup() != null)
    {
      if (ConfigurationUtils.getGroupListLength() > 0)
      {
        bgLineType = SettingsOuterClass.BGLineType.BG_GROUP_MEMBER;
      }
      else
      {
        bgLineType = SettingsOuterClass.BGLineType.BG_LINE;
      }
    }

    String displayName = sConfigurationService.user().getString(GLOBAL_DISPLAY_NAME);
    String accountNumber = sConfigurationService.global().getString(PROPERTY_ACTIVE_USER, "");
    String easRegion = sConfigurationService.user().getString(PROPERTY_EAS_REGION, DEFAULT_EAS_REGION);

    // Becomes true if any contact source reports type 1; with no contact sources it stays false.
    boolean ldapEnabled = false;
    for (ContactSourceService contactSourceService : WISPAActivator.getContactSources())
    {
      if (contactSourceService.getType() == 1)
      {
        ldapEnabled = true;
      }
    }

    // Takes its value from the first SoundNotificationHandler among the "SoundAction" handlers; it
    // stays false when there is none.
    boolean ringingSuppressed = false;
    if (sNotificationService != null)
    {
      for (NotificationHandler handler : sNotificationService.getActionHandlers("SoundAction"))
      {
        if (handler instanceof SoundNotificationHandler)
        {
          ringingSuppressed = ((SoundNotificationHandler)handler).isMute();
          break;
        }
      }
    }

    boolean seenMinimiseDialog = false;
    if (sConfigurationService != null)
    {
      ScopedConfigurationService globalConfigService = sConfigurationService.global();
      if (globalConfigService != null)
      {
        seenMinimiseDialog = globalConfigService.getBoolean(
                SEEN_MINIMISE_DIALOG, false);
      }
    }

    // A display name that is missing from configuration is replaced by the display details
    // service's name or number.
    if (displayName == null)
    {
      sLog.info("Display name is null, fallback to global display service");
      displayName = sGlobalDisplayDetailsService.getGlobalDisplayNameOrNumber();
    }

    SettingsOuterClass.GeneralSettings.Builder generalBuilder =
            SettingsOuterClass.GeneralSettings.newBuilder()
                    .setDisplayName(displayName)
                    .setAccountNumber(accountNumber)
                    .setBgLineType(bgLineType)
                    .setEasRegion(easRegion)
                    .setJavaLocale(sConfigurationService.global().getString(PROPERTY_JAVA_LOCALE))
                    .setLdapEnabled(ldapEnabled)
                    .setRingingSuppressed(ringingSuppressed)
                    .setSeenMinimiseDialog(seenMinimiseDialog);

    if (avatarBytes != null)
    {
      generalBuilder.setProfilePicture(avatarBytes);
    }

    sLog.exit();
    return generalBuilder;
  }

  /**
   * Stays false until the conference service callback has set sConferenceService, even if
   * conferencing is enabled elsewhere.
   */
  private SettingsOuterClass.MeetingsSettings.Builder buildMeetingsSettings()
  {
    sLog.entry();
    boolean isMeetingEnabled = sConferenceService != null &&
            sConferenceService.isFullServiceEnabled();
    sLog.exit();
    return SettingsOuterClass.MeetingsSettings.newBuilder()
            .setEnabled(isMeetingEnabled);
  }

  private SettingsOuterClass.MessagingSettings.Builder buildMessagingSettings()
  {
    sLog.entry();

    AccountID imAccount = AccountUtils.getImAccount();

    boolean imEnabled = ConfigurationUtils.isImEnabled();
    // Signed in means that an IM account exists and that it is enabled.
    boolean isSignedIn = imAccount != null && imAccount.isEnabled();
    boolean groupChatEnabled = ConfigurationUtils.isMultiUserChatEnabled();
    boolean smsEnabled = ConfigurationUtils.isSmsEnabled();

    sLog.exit();

    return SettingsOuterClass.MessagingSettings.newBuilder()
            .setEnabled(imEnabled)
            .setIsSignedIn(isSignedIn)
            .setGroupChatEnabled(groupChatEnabled)
            .setSmsEnabled(smsEnabled);
  }

  /**
   * Combines configuration reads with the CoS-derived fields. Video calling is the inverse of
   * DISABLE_VIDEO_UI, so it is true when that property is unset.
   */
  private SettingsOuterClass.CallSettings.Builder buildCallSettings()
  {
    sLog.entry();

    boolean callParkActive = sConfigurationService.user().getBoolean(
            "net.java.dalvinix.communicator.plugin.callpark.CALL_PARK_ACTIVE",
            false);
    boolean voipAllowed = ConfigurationUtils.isVoIPEnabledInCoS();
    boolean directCallingEnabled = ConfigurationUtils.isVoIPEnabledByUser();
    boolean videoCallingEnabled = !sConfigurationService.user().getBoolean("net.java.dalvinix.communicator.impl.gui.DISABLE_VIDEO_UI", false);
    sLog.exit();

    return SettingsOuterClass.CallSettings.newBuilder()
            .setVoipAllowed(voipAllowed)
            .setClickToDialType(sClickToDialType)
            .setCallManagerType(sCallManagerType)
            .setCallJumpEnabled(sCallJumpEnabled)
            .setVoicemailEnabled(sVoicemailEnabled)
            .setCallParkActive(callParkActive)
            .setDirectCallingEnabled(directCallingEnabled)
            .setVideoCallingEnabled(videoCallingEnabled);
  }

  /**
   * Each service name is the first entry of its selected list, and the field is left unset when
   * the list is empty. Auto-launch maps "always" to CRM_ALWAYS and "external" to CRM_EXTERNAL; any
   * other value maps to CRM_NEVER.
   */
  private SettingsOuterClass.WebAppIntegrationsSettings.Builder buildWebAppIntegrationsSettings()
  {
    sLog.entry();

    String crmServiceName =
        !ServiceType.CRM.getNameOfSelectedService().isEmpty() ?
        ServiceType.CRM.getNameOfSelectedService().get(0) : null;

    String fileSharingServiceName =
        !ServiceType.FILESHARE_COLLABORATION.getNameOfSelectedService().isEmpty() ?
        ServiceType.FILESHARE_COLLABORATION.getNameOfSelectedService().get(0) : null;

    String webConferencingServiceName =
        !ServiceType.WEBCONFERENCING.getNameOfSelectedService().isEmpty() ?
        ServiceType.WEBCONFERENCING.getNameOfSelectedService().get(0) : null;

    boolean autoLaunchCrmAlways =
        ServiceType.CRM.getAutoLaunchType().equals("always");
    boolean autoLaunchCrmExternal =
        ServiceType.CRM.getAutoLaunchType().equals("external");
    SettingsOuterClass.AutoLaunchCrm autoLaunchCrm = autoLaunchCrmAlways ?
        SettingsOuterClass.AutoLaunchCrm.CRM_ALWAYS :
        autoLaunchCrmExternal ? SettingsOuterClass.AutoLaunchCrm.CRM_EXTERNAL :
            SettingsOuterClass.AutoLaunchCrm.CRM_NEVER;

    SettingsOuterClass.WebAppIntegrationsSettings.Builder builder =
        SettingsOuterClass.WebAppIntegrationsSettings.newBuilder();

    if(crmServiceName != null)
    {
      builder.setCrmService(crmServiceName);
    }
    if(fileSharingServiceName != null)
    {
      builder.setFileSharingService(fileSharingServiceName);
    }
    if(webConferencingServiceName != null)
    {
      builder.setWebConferencingService(webConferencingServiceName);
    }
    builder.setAutoLaunchCrm(autoLaunchCrm);

    sLog.exit();
    return builder;
  }

  /**
   * Fills this section only when the contact center is enabled; otherwise an empty section is
   * returned.
   */
  private SettingsOuterClass.ContactCenterSettings.Builder buildContactCenterSettings()
  {
    sLog.entry();

    String servicePrefix =
            "net.java.dalvinix.communicator.impl.gui.main.urlservices.contactcenter.";

    SettingsOuterClass.ContactCenterSettings.Builder builder =
            SettingsOuterClass.ContactCenterSettings.newBuilder();

    boolean contactCenterEnabled = sConfigurationService.user().getBoolean(
            servicePrefix + "enabled", false);

    if(contactCenterEnabled)
    {
      String contactCenterName = sConfigurationService.user().getString(
              servicePrefix + "name", "");
      String contactCenterUrl = sConfigurationService.user().getString(
              servicePrefix + "url", "");

      builder.setContactCenterName(contactCenterName);
      builder.setContactCenterUrl(contactCenterUrl);

      // Checks slots 1 to 8 in order and skips empty slots. Example: if only slots 1 and 3 are
      // set, the list holds those two URLs in that order.
      for(int index = 1; index <= 8; index++)
      {
        String allowedUrl = sConfigurationService.user().getString(
                servicePrefix + "allowedurl." + index, "");
        if(allowedUrl != null && !allowedUrl.equals(""))
        {
          builder.addAllowedUrl(allowedUrl);
        }
      }
    }

    sLog.exit();
    return builder;
  }

  /**
   * Sets mute on the first SoundNotificationHandler only. The call does nothing if the
   * notification service is null or no such handler exists.
   */
  private void updateRingingSuppressed(Boolean ringingSuppressed)
  {
    sLog.info("Attempting to update general setting ringing suppressed to: "
            + ringingSuppressed);
    if (sNotificationService != null)
    {
      for (NotificationHandler handler : sNotificationService.getActionHandlers("SoundAction"))
      {
        if (handler instanceof SoundNotificationHandler)
        {
          ((SoundNotificationHandler)handler).setMute(ringingSuppressed);
          break;
        }
      }
    }
  }

  @Override
  public WISPANamespace getNamespace()
  {
    return NAMESPACE;
  }

  @Override
  public void addWispaEventListeners()
  {
    super.addWispaEventListeners();
    // Each of the three client actions is routed to its handler; removeListeners removes the same
    // three.
    mConnector.addEventListener(NAMESPACE, WISPAAction.ACTION, this::handleAction);
    mConnector.addEventListener(NAMESPACE, WISPAAction.GET, this::handleGet);
    mConnector.addEventListener(NAMESPACE, WISPAAction.UPDATE, this::handleUpdate);
    sLog.debug("Event listeners added");
  }

  @Override
  public void removeListeners()
  {
    super.removeListeners();
    mConnector.removeEventListener(NAMESPACE, WISPAAction.ACTION);
    mConnector.removeEventListener(NAMESPACE, WISPAAction.GET);
    mConnector.removeEventListener(NAMESPACE, WISPAAction.UPDATE);
    sLog.debug("Event listeners removed");
  }

  /**
   * Actions may run once the configuration service is set, which is earlier than the full settings
   * can be built.
   */
  @Override
  protected boolean canRunActions()
  {
    return (sConfigurationService != null);
  }

  /**
   * All three services are assigned in the constructor's multi-service callback. This check
   * decides between the full and the reduced message in sendSettings and gates handleAction.
   */
  private boolean canSendFullSettingsEvent()
  {
    // Java client specific services that are needed to run the full set of above settings
    return (sUIService != null &&
            sSelectAvatarService != null &&
            sClassOfServiceService != null);
  }

  /**
   * The common path for every change listener. The send runs through ensureActionRuns on a process
   * thread, so a listener's callback does not build the message itself.
   */
  public void notifyUpdateSettings()
  {
    sLog.entry();
    WISPAProcessThread processThread = new WISPAProcessThread(() ->
    {
        sLog.debug("Notify that the user info has changed");
        sendSettings();
    });

    ensureActionRuns("notifyUpdateSettings", processThread);
    sLog.exit();
  }

  /**
   * Example: Boolean.TRUE becomes "true", which sets BCM_DND; "false" sets BCM. Any other value is
   * logged, and no resend happens. Either valid value overwrites whatever onCosReceived stored.
   */
  public void notifyUpdateSettings(Object data)
  {
    sLog.entry();
    // Data will either be 'true' or 'false' (BCM DND subscribed / not subscribed)
    if ("true".equals(String.valueOf(data)))
    {
      sCallManagerType = SettingsOuterClass.CallManagerType.BCM_DND;
    }
    else if ("false".equals(String.valueOf(data)))
    {
      sCallManagerType = SettingsOuterClass.CallManagerType.BCM;
    }
    else
    {
      sLog.error("data is not a valid boolean value:" + data);
      return;
    }

    sLog.debug("Notifying WISPA of BCM changes");
    notifyUpdateSettings();
    sLog.exit();
  }

  @Override
  public void globalDisplayNameChanged(GlobalDisplayNameChangeEvent event)
  {
    sLog.entry();
    sLog.debug("Notifying WISPA of display name changes");
    notifyUpdateSettings();
    sLog.exit();
  }

  @Override
  public void globalDisplayAvatarChanged(GlobalAvatarChangeEvent event)
  {
    sLog.entry();
    sLog.debug("Notifying WISPA of display avatar changes");
    notifyUpdateSettings();
    sLog.exit();
  }

  /**
   * Stores the four CoS-derived values before resending, so the message built next reflects them.
   */
  @Override
  public void onCosReceived(CPCos classOfService)
  {
    sLog.entry();
    sClickToDialType = determineClickToDialType(classOfService);
    sCallManagerType = determineCallManagerType(classOfService);
    sCallJumpEnabled = classOfService.getSubscribedMashups().isCallJumpAllowed();
    sVoicemailEnabled = classOfService.getMessagingAllowed();

    sLog.info("CoS received - notifying WISPA of current settings: " +
            "<clickToDialType: " + sClickToDialType +
            ", callManagerType: " + sCallManagerType +
            ", callJumpEnabled: " + sCallJumpEnabled +
            ", voicemailEnabled: " + sVoicemailEnabled + ">");

    notifyUpdateSettings();
    sLog.exit();
  }

  /**
   * Only SoundNotificationHandler instances get a listener. Each call adds a new listener, so
   * calling this twice for one handler leads to two resends per mute change.
   */
  private void addMuteListener(final NotificationHandler handler)
  {
    sLog.entry();
    sLog.debug("Adding mute listeners");
    if (handler instanceof SoundNotificationHandler)
    {
      ((SoundNotificationHandler)handler).addMuteListener(new SoundNotificationHandler.MuteListener()
      {
        @Override
        public void onMuteChanged(boolean newMute)
        {
          notifyUpdateSettings();
        }
      });
    }
    sLog.exit();
  }

  /**
   * ICH takes precedence over BCM. Service level "ecm" maps to ECM and "icm" to ICM; any other
   * level stays NONE. Under BCM, a DND subscription gives BCM_DND, and any exception while reading
   * the BCM data falls back to BCM. With neither, the result is NONE.
   */
  private SettingsOuterClass.CallManagerType determineCallManagerType(CPCos classOfService)
  {
    sLog.entry();
    SettingsOuterClass.CallManagerType latestCallManagerSetting = SettingsOuterClass.CallManagerType.NONE;

    if (classOfService.getIchAllowed())
    {
      String ichServiceLevel = classOfService.getIchServiceLevel();
      switch(ichServiceLevel)
      {
        case "ecm":
          latestCallManagerSetting = SettingsOuterClass.CallManagerType.ECM;
        break;
        case "icm":
          latestCallManagerSetting = SettingsOuterClass.CallManagerType.ICM;
        break;
        default:
          sLog.warn("Unexpected incoming call handling service level: " + ichServiceLevel);
        break;
      }
    }
    else if (classOfService.getBCMSubscribed())
    {
      sLog.info("BCM subscribed");
      try
      {
        BCMDataHandler bcmDataHandler =
                BCMDataHandler.getInstance(null);
        sLog.info("DND subscribed: " + bcmDataHandler.getBCMData().isDNDSubscribed());
        latestCallManagerSetting = bcmDataHandler.getBCMData().isDNDSubscribed() ?
                SettingsOuterClass.CallManagerType.BCM_DND : SettingsOuterClass.CallManagerType.BCM;
      }
      catch(Exception e)
      {
        sLog.error("Error accessing BCM Data: " + e);
        latestCallManagerSetting = SettingsOuterClass.CallManagerType.BCM;
      }
    }

    sLog.info("CallManager setting value: " + latestCallManagerSetting);

    sLog.exit();
    return latestCallManagerSetting;
  }

  /**
   * Click-to-dial disabled gives CTD_NONE. Enabled with remote gives CTD_REMOTE, and enabled
   * without remote gives CTD_LOCAL.
   */
  private SettingsOuterClass.ClickToDialType determineClickToDialType(CPCos classOfService)
  {
    sLog.entry();
    SettingsOuterClass.ClickToDialType latestClickToDialType = SettingsOuterClass.ClickToDialType.CTD_NONE;

    if (classOfService.getClickToDialEnabled())
    {
      latestClickToDialType = classOfService.getClickToDialRemoteEnabled() ?
              SettingsOuterClass.ClickToDialType.CTD_REMOTE :
              SettingsOuterClass.ClickToDialType.CTD_LOCAL;
    }

    sLog.exit();
    return latestClickToDialType;
  }

  private void setMinimiseDialogSeen()
  {
    sLog.info("Attempting to update general setting seen minimized dialog to true");
    if (sConfigurationService != null)
    {
      ScopedConfigurationService globalConfigService = sConfigurationService.global();
      if (globalConfigService != null)
      {
        globalConfigService.setProperty(SEEN_MINIMISE_DIALOG, true);
      }
    }
    else
    {
      sLog.debug("No config service");
    }
  }

  /**
   * Package-private read of the current call manager type, whether it came from CoS or from BCM
   * notifications.
   */
  SettingsOuterClass.CallManagerType getCallManagerType()
  {
    return sCallManagerType;
  }

  /**
   * The data is cast to Settings only for DATA; any other action is logged as an error and its
   * data is not printed.
   */
  @Override
  public void logMessage(WISPAAction event, MessageLite data)
  {
    switch(event)
    {
      case DATA:
      {
        SettingsOuterClass.Settings settings = (SettingsOuterClass.Settings) data;
        sLog.wispa("Sending settings data with settings:\n" +
                sanitiseSettingsForLogging(settings));
        break;
      }
      default:
      {
        // Unknown action
        sLog.error("Unknown settings wispa action: " + event);
      }
    }
  }

  /**
   * The profile picture is never printed, and the display name and account number pass through
   * Hasher.logHasher. The web-app integration and contact-center sections are left out of the log.
   */
  private String sanitiseSettingsForLogging(SettingsOuterClass.Settings settings)
  {
    SettingsOuterClass.GeneralSettings generalSettings = settings.getGeneral();
    SettingsOuterClass.MeetingsSettings meetingsSettings = settings.getMeetings();
    SettingsOuterClass.MessagingSettings messagingSettings = settings.getMessaging();
    SettingsOuterClass.CallSettings callSettings = settings.getCall();

    String returnValue =
            "General settings: " +
            "[" +
            "profile picture:" +
            "<redacted>" +
            ", display name:" +
            Hasher.logHasher(generalSettings.getDisplayName()) +
            ", account number:" +
            Hasher.logHasher(generalSettings.getAccountNumber()) +
            ", bg line type:" +
            generalSettings.getBgLineType() +
            ", eas region:" +
            generalSettings.getEasRegion() +
            ", ringing suppressed:" +
            generalSettings.getRingingSuppressed() +
            "]" +
            " Meeting settings: " +
            "[" +
            "meeting enabled:" +
            meetingsSettings.getEnabled() +
            "]" +
            " Messaging settings: " +
            "[" +
            "messaging enabled:" +
            messagingSettings.getEnabled() +
            ", is signed in:" +
            messagingSettings.getIsSignedIn() +
            ", group chat enabled:" +
            messagingSettings.getGroupChatEnabled() +
            ", sms enabled:" +
            messagingSettings.getSmsEnabled() +
            "]" +
            " Call settings: " +
            "[" +
            "voip allowed:" +
            callSettings.getVoipAllowed() +
            ", click to dial type:" +
            callSettings.getClickToDialType() +
            ", call manager type:" +
            callSettings.getCallManagerType() +
            ", call jump enabled:" +
            callSettings.getCallJumpEnabled() +
            ", voicemail enabled:" +
            callSettings.getVoicemailEnabled() +
            ", call park active:" +
            callSettings.getCallParkActive() +
            ", direct calling enabled:" +
            callSettings.getDirectCallingEnabled() +
            "]";

    // Carriage returns and newlines are stripped so the entry stays on one log line.
    return returnValue.replaceAll("\r", "").replaceAll("\n", "");
  }

  /**
   * Compares the service by reference and resends only when the activator returns a different
   * instance. A property change that leaves the same instance sends nothing.
   */
  private void refreshConferenceService()
  {
    ConferenceService conferenceService = WISPAActivator.getConferenceService();
    if (conferenceService != sConferenceService)
    {
      sLog.debug("Updating ConferenceService instance");
      sConferenceService = conferenceService;
      notifyUpdateSettings();
    }
  }

  /**
   * The licence and conferencing property listeners both end in refreshConferenceService.
   */
  public void onLicenceStatusChange(PropertyChangeEvent evt)
  {
    sLog.info("Licence status changed to " + evt.getNewValue());
    refreshConferenceService();
  }

  public void onConferenceSetupChange(PropertyChangeEvent evt)
  {
    sLog.info("Conferencing enabled changed to " + evt.getNewValue());
    refreshConferenceService();
  }
}

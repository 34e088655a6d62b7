/*
 * Serves the CORE namespace of WISPA messaging. Inbound Socket.IO events carrying protobuf
 * CoreAction or Account payloads are acknowledged, parsed and turned into tasks run on
 * WISPAProcessThread objects, such as shutdown, login, logout, update handling and opening
 * dialogs. Outbound, it builds a full Core.Account snapshot from config and service state and
 * sends it whenever a watched config property, a service callback or a notify method signals a
 * change; it also sends CoreMotion and CoreNotion events. Service references live in static fields
 * filled by bundle-context service callbacks in the constructor, and a requested logout is held in
 * mLogOutThread until the ShutdownService or ConfigurationService appears.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Core;
import com.metaswitch.maxanalytics.event.OpenIdProvider;

import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.impl.gui.main.CallPullButton;
import net.java.dalvinix.communicator.impl.gui.main.ServiceType;
import net.java.dalvinix.communicator.plugin.branding.AboutWindow;
import net.java.dalvinix.communicator.plugin.branding.BrandingService;
import net.java.dalvinix.communicator.plugin.changepw.ChangePasswordMenuItem;
import net.java.dalvinix.communicator.plugin.changepw.ChangePasswordService;
import net.java.dalvinix.communicator.plugin.changepw.PasswordExpiryManager;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.plugin.eula.EULAActivator;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.MessageHelper;
import net.java.dalvinix.communicator.service.calljump.CallData;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.commportal.ConnectionState;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.protocol.CallState;
import net.java.dalvinix.communicator.service.provisioning.RefreshSSOToken;
import net.java.dalvinix.communicator.service.provisioning.SsoError;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPANotion;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.launchutils.ProvisioningParams;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Hasher;
import org.jitsi.util.OSUtils;
import org.jitsi.util.SanitiseUtils;

/**
 * Socket handlers, worker tasks and service callbacks all read the static service fields below.
 * Each field is null until its callback has stored it, so several code paths check the field, or
 * look the service up again, before using it.
 */
public class CoreNamespaceHandler extends NamespaceHandler
{
    private static final Logger sLog = Logger.getLogger(CoreNamespaceHandler.class);

    /**
     * Used to add and remove the three inbound listeners, and returned by getNamespace.
     */
    private final static WISPANamespace NAMESPACE = WISPANamespace.CORE;

    /**
     * Set first by the single-service callback in the constructor and again when all awaited
     * services arrive. While it is null, a logout waits or falls back to the config path, and the
     * shutdown action falls back to ServiceUtils.shutdownAll.
     */
    @VisibleForTesting
    static ShutdownService sShutdownService;

    /**
     * Stored as soon as the ConfigurationService registers. Its presence alone lets canRunActions
     * pass for a logged-out user. While it is null, getLoginState reports logged out and
     * getAvailabilityState reports NO_CONFIG_SERVICE.
     */
    @VisibleForTesting
    static ConfigurationService sConfigService;

    /**
     * Only used as a null check in sendAccount, which adds SP configured URL names only once this
     * is set. The bug report action looks the UI service up afresh instead.
     */
    private static UIService sUIService;
    private static BrandingService sBrandingService;
    private static UpdateService sUpdateService;
    private static ChangePasswordService sChangePasswordService;
    /**
     * When null, getEmergencyLocationState returns null and the account snapshot leaves the
     * emergency location out.
     */
    private static CommPortalService sCommPortalService;
    private static ResourceManagementService sResourceService;
    /**
     * Not among the services the constructor waits for, so it may still be null after
     * onServicesRegistered. The logout Insights event is skipped then, and canRunActions treats it
     * as required for logged-in use.
     */
    private static InsightsService sInsightsService;

    /**
     * ACTIVE_USER is watched in global scope and the other four keys in user scope. Those four
     * also decide the result of getAvailabilityState.
     */
    private static final String PROPERTY_ACTIVE_USER = "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";
    private static final String LATEST_EULA_ACCEPTED = "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";
    private static final String FORCE_UPDATE = "net.java.dalvinix.communicator.plugin.update.FORCE_UPDATE";
    private static final String PASSWORD_EXPIRED = "net.java.dalvinix.communicator.plugin.pw.PASSWORD_EXPIRED";
    /**
     * Unlike the other flags, this one is read with a default of true, so a missing value counts
     * as allowed.
     */
    private static final String COS_ALLOWS_MAX_UC = "net.java.dalvinix.communicator.impl.commportal.COS_ALLOWS_MAX_UC";

    /**
     * The constructor appends .1.name through .5.name to this prefix and watches those five user
     * properties for changes to the SP configured URL list.
     */
    private static final String CLOUD_HOSTED_BASE = "net.java.dalvinix.communicator.impl.gui.main.urlservices.cloudhosted";

    // Patterns for log sanitization
    private static final Pattern SP_URL_PATTERN = Pattern.compile("launch_sp_configured_url: \"(.*)\"");
    /**
     * Each pattern captures the text between the quote after the key and the last quote on the
     * same line, because .* is greedy but does not cross a line end. For example, remote_party:
     * "123" yields the group 123 in the protobuf text form that sanitiseAction receives.
     */
    private static final Pattern REMOTE_PARTY_PATTERN = Pattern.compile("remote_party: \"(.*)\"");
    private static final Pattern USERNAME_PATTERN = Pattern.compile("username: \"(.*)\"");
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("password: \"(.*)\"");
    /**
     * None of these patterns is anchored, so the text token: " also occurs inside any field name
     * that ends in _token.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("token: \"(.*)\"");
    private static final Pattern TOKEN_CACHE_PATTERN = Pattern.compile("token_cache: \"(.*)\"");

    /**
     * User credential key under which encryptValue stores the token cache received in a
     * CoreAction.
     */
    private static final String PROPERTY_ENCRYPTED_MSAL_CACHE =  "net.java.dalvinix.communicator.plugin.provisioning.token_cache";
    /**
     * Credential key for the SSO token. The SSO login task writes it only when PreLoginUtils
     * reports a token and no SSO error was mapped.
     */
    static final String PROPERTY_ENCRYPTED_SSO_TOKEN =  "net.java.dalvinix.communicator.plugin.provisioning.sso_token";

    /**
     * Non-null once handleLogOutUpdate has asked for a logout. The ShutdownService and
     * ConfigurationService callbacks test it so they can run a logout that arrived before either
     * service existed.
     */
    @VisibleForTesting
    static WISPAProcessThread mLogOutThread;

    /**
     * Registers three service watches in order. The ShutdownService and the ConfigurationService
     * are each watched alone, so an early logout can run with only one of them; then the group
     * needed for normal actions is watched. Finally it publishes a ChangePasswordMenuItem as the
     * ChangePasswordService, which is itself one of the services in that group.
     */
    public CoreNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector);

        // Watch for the shutdown service as soon as possible as it can be used early to logout.
        ServiceUtils.ServiceCallback<ShutdownService> shutdownServiceRegisteredListener =
                new ServiceUtils.ServiceCallback<>()
                {
                    @Override
                    public void onServiceRegistered(ShutdownService service)
                    {
                        // Stored before the queued-logout check, so that a later call to
                        // handleLogOutUpdate takes the shutdown path directly.
                        sShutdownService = service;
                        // If there is a LOGOUT queued up, run it immediately,
                        // we don't need to wait for canRunActions() here as the ShutdownService is all we need.
                        if (mLogOutThread != null)
                        {
                            // Submits the same task, under the same name that handleLogOutUpdate
                            // uses, so an earlier logout request now runs through beginShutdown.
                            mThreadingService.submit("processAccountUpdate", mLogOutThread);
                        }
                    }
                };
        ServiceUtils.getService(WISPAActivator.getBundleContext(),
                                ShutdownService.class,
                                shutdownServiceRegisteredListener);

        // Watch for the config service as soon as possible.
        ServiceUtils.ServiceCallback<ConfigurationService> configServiceRegisteredlistener =
                new ServiceUtils.ServiceCallback<>()
        {
            @Override
            public void onServiceRegistered(ConfigurationService service)
            {
                // Stored here so that handleLogOutUpdate can use the config-based logout, and
                // canRunActions can pass for a logged-out user, before the other services arrive.
                sConfigService = service;
                // If there is a LOGOUT queued up and there is no ShutdownService to run it, run it now,
                // we don't need to wait for canRunActions() here as the ConfigService is all we need.
                if (mLogOutThread != null && sShutdownService == null)
                {
                    // Skipped when the ShutdownService already exists, because either its callback
                    // or handleLogOutUpdate has already submitted the logout task.
                    logOutUsingConfigService();
                }
            }
        };
        ServiceUtils.getService(WISPAActivator.getBundleContext(),
                                ConfigurationService.class,
                                configServiceRegisteredlistener);

        // Watch all the required services to come up.
        ServiceUtils.MultiServiceCallback servicesRegisteredCallback = new ServiceUtils.MultiServiceCallback()
        {
            @Override
            public void onServicesRegistered()
            {
                sLog.info("Got all services");

                // Cache all the required services.
                sConfigService = WISPAActivator.getConfigurationService();
                sUIService = WISPAActivator.getUIService();
                sShutdownService = WISPAActivator.getShutdownService();
                sBrandingService = WISPAActivator.getBrandingService();
                sUpdateService = WISPAActivator.getUpdateService();
                sChangePasswordService = WISPAActivator.getChangePasswordService();
                sCommPortalService = WISPAActivator.getCommPortalService();
                sResourceService = WISPAActivator.getResourceService();
                sInsightsService = WISPAActivator.getInsightsService();

                // Sent before any listener is added, so the client gets a first snapshot as soon
                // as config and services are known.
                sendAccount();

                // Listen for config service property changes
                sConfigService.global().addPropertyChangeListener(PROPERTY_ACTIVE_USER,
                                                                  CoreNamespaceHandler.this::onActiveUserConfigChanged);
                sConfigService.user().addPropertyChangeListener(LATEST_EULA_ACCEPTED,
                                                                CoreNamespaceHandler.this::onEulaAcceptanceStateChange);
                sConfigService.user().addPropertyChangeListener(PASSWORD_EXPIRED,
                                                                CoreNamespaceHandler.this::onPasswordExpiredStateChange);
                sConfigService.user().addPropertyChangeListener(FORCE_UPDATE,
                                                                CoreNamespaceHandler.this::onForceUpgradeStateChange);
                sConfigService.user().addPropertyChangeListener(COS_ALLOWS_MAX_UC,
                                                                CoreNamespaceHandler.this::onCosAllowedStateChange);

                // Listen for missing emergency location updates.
                sCommPortalService.addMissingLocationUpdateListener(
                        CoreNamespaceHandler.this::onMissingLocationStateChange);

                // Listen for config service property changes
                for (int i = 1; i <= 5; i++)
                {
                    // The names of cloud hosted entries 1 to 5 are watched, e.g. the property
                    // ending "cloudhosted.3.name".
                    sConfigService.user().addPropertyChangeListener(CLOUD_HOSTED_BASE + "." + i + ".name",
                                                                    CoreNamespaceHandler.this::onSpURLsStateChange);
                }

                // Called last, so any queued action it runs finds the service fields and listeners
                // already in place.
                processQueuedActions();
            }
        };

        // These are the awaited services. UIService and InsightsService are left out, so the
        // callback can fire while those two are still unregistered.
        Class<?>[] services = {ShutdownService.class,
                ConfigurationService.class,
                BrandingService.class,
                UpdateService.class,
                ChangePasswordService.class,
                CommPortalService.class,
                ResourceManagementService.class};

        ServiceUtils.getServices(WISPAActivator.getBundleContext(), services, servicesRegisteredCallback);

        // Register the ChangePasswordMenuItem as the ChangePasswordService.
        WISPAActivator.getBundleContext().registerService(ChangePasswordService.class.getName(),
                                                          new ChangePasswordMenuItem(null, false),
                                                          null);
    }

    /**
     * Handle Core Action messages and perform the required action based on the flag set in the CoreAction object
     *
     * @param client connected client
     * @param args message data and correlator
     * @param ackSender object used to send acknowledgement messages
     */
    public void handleAction(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.entry();
        // args holds the wrapped protobuf bytes at index 0 and the message correlator at index 1,
        // as read below.
        sLog.wispa("Handle core action in message, correlator: " + args.get(1));

        // Send acknowledgement.
        ackSender.sendAckData();

        Core.CoreAction coreAction;
        try
        {
            // The payload is unwrapped by MessageHelper before parsing. A parse failure is logged
            // and the message dropped, although the acknowledgement has already gone out.
            coreAction = Core.CoreAction.parseFrom(MessageHelper.unwrapData((byte[])args.get(0)));
        }
        catch (InvalidProtocolBufferException e)
        {
            sLog.error("Error parsing core action data: " + e);
            sLog.exit();

            return;
        }

        // The protobuf text form can hold usernames, passwords, tokens and call parties, so it is
        // passed through sanitiseAction before it is logged.
        sLog.wispa("Process core action, " + sanitiseAction(coreAction.toString()) +
                   " in message, correlator: " + args.get(1));

        // Flags are checked in a fixed order and the first match returns: shutdown, manual login,
        // SSO login, then token cache. These four are submitted straight to the threading service
        // without going through ensureActionRuns, and any other flags in the same message are
        // ignored. For example, an action with both shutdown and checkForUpdates set only shuts
        // down.
        if (coreAction.getShutdown())
        {
            WISPAProcessThread shutdownThread = new WISPAProcessThread(() ->
            {
                // With no ShutdownService yet, the bundles are stopped directly through
                // ServiceUtils, with the same false/true flags passed to beginShutdown.
                if (sShutdownService != null)
                {
                    sLog.info("Shutdown action");
                    sShutdownService.beginShutdown(false, true);
                }
                else
                {
                    sLog.info("Shutdown using the service utils");
                    ServiceUtils.shutdownAll(WISPAActivator.getBundleContext(), false, true);
                }
            });
            mThreadingService.submit("processShutdown", shutdownThread);
            return;
        }

        if (coreAction.hasManualLogin())
        {
            WISPAProcessThread loginThread = new WISPAProcessThread(() ->
            {
                // Needs only the ConfigurationService. Without it, the login is logged as an error
                // and dropped rather than queued.
                if (sConfigService != null)
                {
                    sLog.info("Handle manual login");
                    Core.ManualLogin manualLogin = coreAction.getManualLogin();
                    // Stores the login data, then raises SERVICE_PROVIDER followed by LOGIN, the
                    // same order the SSO branch uses.
                    PreLoginUtils.setManualLoginData(manualLogin.getUsername(),
                                                     manualLogin.getPassword(),
                                                     manualLogin.getRememberPassword(),
                                                     manualLogin.getUseRememberedLogin());
                    PreLoginUtils.notifyEvent(PreLoginUtils.EventType.SERVICE_PROVIDER);
                    PreLoginUtils.notifyEvent(PreLoginUtils.EventType.LOGIN);
                }
                else
                {
                    sLog.error("Configuration service is down!");
                }
            });
            mThreadingService.submit("processLogin", loginThread);
            return;
        }

        if (coreAction.hasSsoLogin())
        {
            WISPAProcessThread loginThread = new WISPAProcessThread(() ->
            {
                // Unlike manual login, this task does not check the ConfigurationService before
                // passing the SSO data on.
                String username = coreAction.getSsoLogin().getUsername();
                String ssoToken = coreAction.getSsoLogin().getToken();
                String graphAPIToken = coreAction.getSsoLogin().getGraphApiToken();
                // Only AUTH_ERROR and NETWORK_ERROR survive mapping. Any other value becomes null
                // and counts as no error, which still lets the token be saved below.
                SsoError ssoError = mapSsoError(coreAction.getSsoLogin().getSsoError());
                PreLoginUtils.setSSOData(username, ssoToken, graphAPIToken, ssoError);
                PreLoginUtils.notifyEvent(PreLoginUtils.EventType.SERVICE_PROVIDER);
                PreLoginUtils.notifyEvent(PreLoginUtils.EventType.LOGIN);

                // Encrypt and save the SSO token if there is one and no SSO error was reported.
                // (The Graph API token isn't saved here.)
                if(PreLoginUtils.hasSSOToken() && ssoError == null)
                {
                    sLog.debug("Encrypt and save SSO token");
                    encryptValue(PROPERTY_ENCRYPTED_SSO_TOKEN, ssoToken);
                }
            });
            mThreadingService.submit("processSSOLogin", loginThread);
            return;
        }

        if (coreAction.hasTokenCache())
        {
            // The token cache is encrypted and stored without waiting for the other services.
            WISPAProcessThread tokenCacheThread = new WISPAProcessThread(() ->
                    encryptValue(PROPERTY_ENCRYPTED_MSAL_CACHE, coreAction.getTokenCache()));
            mThreadingService.submit("processTokenCache", tokenCacheThread);
            return;
        }


        // All remaining flags are handled in one task and tested in the else-if order below, so
        // only the first match runs. This task goes through the inherited ensureActionRuns instead
        // of being submitted directly.
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.entry();

            if (coreAction.hasCheckForUpdates())
            {
                sLog.info("check for updates and show any result");
                boolean isUserTriggered = coreAction.getCheckForUpdates().getIsUserTriggered();
                // Passes on whether the user asked for the check; a null sUpdateService is not
                // guarded here.
                sUpdateService.checkForUpdates(isUserTriggered);
            }
            else if (coreAction.hasUpdateEvent() && coreAction.getUpdateEvent() == Core.UpdateEvent.UPDATE)
            {
                sLog.info("Update event");
                sUpdateService.updateIfAvailable();
            }
            else if (coreAction.hasUpdateEvent() && coreAction.getUpdateEvent() == Core.UpdateEvent.CANCEL)
            {
                sLog.info("Canceled mandatory update");
                sUpdateService.forceQuitApplication();
            }
            else if (coreAction.getCancelUpdateDownload())
            {
                sLog.info("Cancelling update download");
                sUpdateService.cancelUpdateDownload();
            }
            else if (coreAction.getViewAbout())
            {
                sLog.info("Show about UI action");
                AboutWindow.showAboutWindow();
            }
            else if (coreAction.getViewChangePassword())
            {
                sLog.info("Show change password action");
                sChangePasswordService.showChangePassword();
            }
            else if (coreAction.hasViewCallPull() && coreAction.getViewCallPull().hasRemoteCall() &&
                     coreAction.getViewCallPull().getRemoteCall().getRemote())
            {
                // Only reached when the call-pull view carries a remote call whose remote flag is
                // true. The dialog data is built from that call's party and call ID, with the
                // state CALL_IN_PROGRESS and the label Call Pull.
                sLog.info("view call pull window");
                Core.RemoteCall remote = coreAction.getViewCallPull().getRemoteCall();
                CallData callData = new CallData(CallState.CALL_IN_PROGRESS.toString(),
                                                 remote.getRemoteParty(),
                                                 "Call Pull",
                                                 remote.getRemoteCallId());

                CallPullButton callButton = new CallPullButton();
                callButton.openDialog(callData);
            }
            else if (coreAction.getViewBugReport())
            {
                sLog.info("Show bug report UI");
                // The UI service is not waited for, so it is looked up now and may be missing.
                UIService uiService = WISPAActivator.getUIService();
                if (uiService != null)
                {
                    uiService.showBugReport();
                }
            }
            else if (!coreAction.getLaunchSpConfiguredUrl().equals(""))
            {
                // An unset protobuf string field reads as empty, so this branch runs only when a
                // value was sent. The value is passed to launchServiceFromName after the
                // cloud-hosted interaction analytic is raised.
                sLog.info("Show SP-configured URL in the browser.");
                ServiceType.CLOUD_HOSTED.raiseUserInteractionAnalytic();
                ServiceType.CLOUD_HOSTED.launchServiceFromName(coreAction.getLaunchSpConfiguredUrl());
            }
            else if (coreAction.hasStopAskingForRatings())
            {
                Core.StopAskingForRatings value = coreAction.getStopAskingForRatings();
                sLog.info("Stop asking for ratings, value: " + value);
                // PERMANENTLY calls onAppRatingRefused and TEMPORARILY calls onAppRatingSubmitted.
                // Both then resend the account, so askForRatings is read again from the analytics
                // service. Any other value is only logged.
                if (value.equals(Core.StopAskingForRatings.PERMANENTLY))
                {
                    WISPAActivator.getAnalyticsService().onAppRatingRefused();
                    sendAccount();
                }
                else if (value.equals(Core.StopAskingForRatings.TEMPORARILY))
                {
                    WISPAActivator.getAnalyticsService().onAppRatingSubmitted();
                    sendAccount();
                }
            }
            else
            {
                // Reached when none of the flags tested in this task is set.
                sLog.error("Unknown core action");
            }

            sLog.exit();
        });

        ensureActionRuns("processCoreAction", processThread);

        sLog.exit();
    }

    /**
     * Prefers the user-scoped credential store. While that store is null, the value is stored
     * locally under the same property name instead.
     */
    private static void encryptValue(final String propertyName,
                                     final String valueToEncrypt)
    {
        CredentialsStorageService credentialsService = WISPAActivator.getCredentialsService();
        if (credentialsService.user() != null)
        {
            credentialsService.user().storePassword(propertyName, valueToEncrypt);
        }
        else
        {
            sLog.debug("User credentials service hasn't been set up yet. Storing value locally");
            credentialsService.storePasswordLocally(propertyName, valueToEncrypt);
        }
    }



    /**
     * Converts the protobuf SSO error to the provisioning enum. Null, and every constant other
     * than AUTH_ERROR and NETWORK_ERROR, give null.
     */
    private static SsoError mapSsoError(Core.SsoError ssoError) {
        if (ssoError == null) {
            return null;
        }
        switch (ssoError) {
            case AUTH_ERROR:
                return SsoError.AUTH_ERROR;
            case NETWORK_ERROR:
                return SsoError.NETWORK_ERROR;
            default:
                return null;
        }
    }

    /**
     * Sanitise the action string to remove critical information.
     *
     * @param str The string to sanitise.
     * @return The sanitised string.
     */
    private String sanitiseAction(String str)
    {
        // Hands the text, the six patterns and Hasher::logHasher to SanitiseUtils; logHasher is
        // the function applied to the text those patterns match.
        return SanitiseUtils.sanitiseAllMatchedPatterns(
                str,
                        List.of(SP_URL_PATTERN,
                                REMOTE_PARTY_PATTERN,
                                USERNAME_PATTERN,
                                PASSWORD_PATTERN,
                                TOKEN_PATTERN,
                        TOKEN_CACHE_PATTERN),
                Hasher::logHasher);
    }

    /**
     * Handle sending CoreMotion messages
     *
     * @param wispaMotion wispa motion event
     */
    public void notifyCoreMotion(WISPAMotion wispaMotion)
    {
        sLog.entry();
        sLog.wispa("Handling core motion.");

        // A new builder is made on each call. The switch below sets exactly one field, or returns
        // before anything is sent.
        Core.CoreMotion.Builder coreMotionBuilder = Core.CoreMotion.newBuilder();

        switch (wispaMotion.getType())
        {
            case SHUTDOWN:
            {
                coreMotionBuilder.setShutdown(true);
                break;
            }
            // The account is resent before the motion is sent, so the client has the current
            // askForRatings value when the rating request arrives.
            case RATING:
            {
                coreMotionBuilder.setShowAskForRatings(true);
                sendAccount();
                break;
            }
            case SHOW_LOGGING_IN:
            {
                coreMotionBuilder.setShowLoggingIn(true);
                break;
            }
            case REFRESH_SSO_TOKEN:
            {
                // getData must hold a RefreshSSOToken here; any other type fails the cast with a
                // ClassCastException. Both the token and the token cache are set on the outgoing
                // motion.
                RefreshSSOToken refreshSSOToken = (RefreshSSOToken) wispaMotion.getData();
                Core.RefreshSSOToken coreRefreshSSOToken = Core.RefreshSSOToken.newBuilder()
                                                                               .setToken(refreshSSOToken.getToken())
                                                                               .setTokenCache(refreshSSOToken.getTokenCache())
                                                                               .build();
                coreMotionBuilder.setRefreshSsoToken(coreRefreshSSOToken);
                break;
            }
            // Unrecognised motion types are logged and nothing is sent.
            default:
                sLog.error("Motion " + wispaMotion + " not recognised as core motion");
                sLog.exit();
                return;
        }

        Core.CoreMotion coreMotion = coreMotionBuilder.build();

        sendEvent(WISPAAction.MOTION, coreMotion);
        sLog.exit();
    }

    /**
     * Handle sending CoreNotion messages
     *
     * @param wispaNotion wispa notion event
     */
    public void notifyCoreNotion(WISPANotion wispaNotion)
    {
        sLog.entry();
        sLog.wispa("Handling core notion.");

        // Only SEND_SALT produces a notion. Other types are logged and nothing is sent.
        switch (wispaNotion.getType())
        {
            case SEND_SALT:
            {
                // The notion data must be a String. logMessage records it only in hashed form.
                String salt = (String) wispaNotion.getData();
                Core.CoreNotion coreNotion = Core.CoreNotion.newBuilder()
                                                            .setSetSalt(salt)
                                                            .build();

                sendEvent(WISPAAction.NOTION, coreNotion);

                break;
            }
            default:
                sLog.error("Unknown events wispa notion: " + wispaNotion.getType());
        }

        sLog.exit();
    }

    /**
     * Handle Core Get messages
     *
     * @param client connected client
     * @param args message data and correlator
     * @param ackSender object used to send acknowledgement messages
     */
    public void handleGet(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.entry();
        sLog.wispa("Handle get account in message, correlator: " + args.get(1));

        // Send acknowledgement.
        ackSender.sendAckData();

        // The request body is not read. The task just sends a fresh account snapshot.
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.entry();
            sLog.wispa("Process get core data in message, correlator: " + args.get(1));
            sendAccount();
            sLog.exit();
        });

        ensureActionRuns("processAccountGet", processThread);

        sLog.exit();
    }

    /**
     * Handle Core Update messages
     *
     * @param client connected client
     * @param args message data and correlator
     * @param ackSender object used to send acknowledgement messages
     */
    public void handleUpdate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.entry();
        sLog.wispa("Handle update account in message, correlator: " + args.get(1));

        // Send acknowledgement.
        ackSender.sendAckData();

        try
        {
            // Parsed on the calling thread, not in a task. A parse failure is only logged, after
            // the acknowledgement has been sent.
            Core.Account accountUpdate = Core.Account.parseFrom(MessageHelper.unwrapData((byte[])args.get(0)));

            sLog.wispa("Process update account with login state: " + accountUpdate.getIsLoggedIn() +
                       " in message, correlator: " + args.get(1));
            // A logged-out update wins over any availability state. A logged-in update is acted on
            // only when it reports AVAILABLE_TO_USE, which accepts the EULA and resends the
            // account; any other state is only logged.
            if (!accountUpdate.getIsLoggedIn())
            {
                handleLogOutUpdate();
            }
            else if (accountUpdate.getAvailabilityState() == Core.AvailabilityState.AVAILABLE_TO_USE)
            {
                EULAActivator.acceptEULA();
                sendAccount();
            }
            else
            {
                sLog.error("Unhandled account update request");
            }
        }
        catch (InvalidProtocolBufferException e)
        {
            sLog.error("Error parsing account data: " + e);
        }

        sLog.exit();
    }

    /**
     * Each call replaces mLogOutThread with a new task, so only the latest request is kept for the
     * service callbacks to run.
     */
    public void handleLogOutUpdate()
    {
        // Log out using the ShutdownService where possible. If the LOGOUT action arrives before the
        // ShutdownService is available, fall back to logging out using the configService. If neither
        // is available yet, the logout stays queued until one of them is registered.
        mLogOutThread = new WISPAProcessThread(() ->
                {
                    sLog.info("Logging out using the shutdownService");
                    // This task is submitted only when sShutdownService is non-null, either below
                    // or from that service's registration callback.
                    sShutdownService.beginShutdown(true, false);
                });

        // Log an Insights event for the log out.
        if (sInsightsService != null)
        {
            // Records whether the user logged in via SSO as the SSO IDP attribute, using the
            // MICROSOFT or NONE provider value. The event is skipped when the Insights service is
            // not yet present.
            sInsightsService.logEvent(new InsightsEvent("User - Log out",
                                                        Map.of("SSO IDP",
                                                               PreLoginUtils.isLoggedInViaSSO() ?
                                                               OpenIdProvider.MICROSOFT.getProvider() :
                                                               OpenIdProvider.NONE.getProvider())));
        }

        if (sShutdownService != null)
        {
            mThreadingService.submit("processAccountUpdate", mLogOutThread);
        }
        else if (sConfigService != null)
        {
            logOutUsingConfigService();
        }
        else
        {
            sLog.warn("Cannot logout yet as no configService or shutdownService, action queued");
        }
    }

    /**
     * Requires sConfigService to be set, because it commits through its user scope. Both callers
     * check that first: handleLogOutUpdate tests it, and the ConfigurationService callback has
     * just stored it.
     */
    public void logOutUsingConfigService() {
        sLog.info("Logging out using the configService");
        ConfigurationUtils.clearCredentialsAndLogout(true);

        // Don't wait for periodic flush of pending config changes, commit immediately
        sConfigService.user().storePendingConfigurationNow(true);

        // Shut down all the bundles on a separate thread.
        WISPAProcessThread earlyShutdownThread = new WISPAProcessThread(() ->
        {
            sLog.info("Shutdown using the service utils");
            // Passes true/false, the same flag pair the ShutdownService logout gives
            // beginShutdown, not the false/true used by the shutdown action.
            ServiceUtils.shutdownAll(WISPAActivator.getBundleContext(), true, false);
        });
        mThreadingService.submit("processEarlyShutdown", earlyShutdownThread);
    }

    /**
     * Triggered by the global ACTIVE_USER property. The new value is only logged, and a full
     * account is resent.
     */
    public void onActiveUserConfigChanged(PropertyChangeEvent evt)
    {
        sLog.info("Active user changed to " + evt.getNewValue());
        sendAccount();
    }

    public void onEulaAcceptanceStateChange(PropertyChangeEvent evt)
    {
        sLog.info("EULA acceptance state changed to " + evt.getNewValue());
        sendAccount();

        // The new value is unboxed as a Boolean. When it is true, the branding namespace is asked
        // to send its DATA as well.
        if ((Boolean)evt.getNewValue())
        {
            WISPAActivator.getWISPAService().notify(WISPANamespace.BRANDING, WISPAAction.DATA);
        }
    }

    public void onPasswordExpiredStateChange(PropertyChangeEvent evt)
    {
        sLog.info("Password expired state changed to " + evt.getNewValue());
        sendAccount();
    }

    public void onForceUpgradeStateChange(PropertyChangeEvent evt)
    {
        sLog.info("Force upgrade state changed to " + evt.getNewValue());
        sendAccount();
    }

    public void onCosAllowedStateChange(PropertyChangeEvent evt)
    {
        sLog.info("CoS allowed state changed to " + evt.getNewValue());
        sendAccount();
    }

    /**
     * Fires for any of the five watched cloud-hosted name properties. sendAccount gathers the
     * names again itself.
     */
    public void onSpURLsStateChange(PropertyChangeEvent evt)
    {
        sLog.info("Sp Configured URls state changed");
        sendAccount();
    }

    /**
     * Registered with the CommPortal service. The current state is read back through
     * getEmergencyLocationState when the account is built.
     */
    public void onMissingLocationStateChange(PropertyChangeEvent evt)
    {
        sLog.info("Missing emergency location state changed to " + evt.getNewValue());
        sendAccount();
    }

    /**
     * Notify that the network connection status has changed
     *
     * @param connectionState state object indicating the change status of the connections
     */
    public void notifyConnectivityChanged(ConnectionState connectionState)
    {
        sLog.info("Notifying Electron about solution connectivity changes: " + connectionState.toString());

        // The connectivity state is attached to this one send only; other account sends leave it
        // out.
        Core.ConnectivityState connectivityState = Core.ConnectivityState.newBuilder()
                .setCallsDisconnected(connectionState.callsDisconnected)
                .setChatDisconnected(connectionState.chatDisconnected)
                .build();
        sendAccount(connectivityState);
    }

    /**
     * Notify when the latest call data changed
     *
     * @param data CallData object
     */
    public void notifyUpdateRemoteCalls(Object data)
    {
        sLog.entry();

        Core.RemoteCall remoteCall;
        // Stays false unless the data has both a caller number and a call ID. For example, a
        // CallData with a number but an empty call ID is sent as remote false, with no party or
        // ID.
        boolean remoteCallAllowedAsDataPresent = false;

        if (data != null)
        {
            // A non-null argument must be a CallData, or the cast throws.
            CallData callData = (CallData)data;

            if (callData.getCallerNumber() != null && !callData.getCallerNumber().isEmpty() &&
                callData.getCallID() != null && !callData.getCallID().isEmpty())
            {
                remoteCallAllowedAsDataPresent = true;
                remoteCall = Core.RemoteCall.newBuilder()
                                   .setRemote(remoteCallAllowedAsDataPresent)
                                   .setRemoteParty(callData.getCallerNumber())
                                   .setRemoteCallId(callData.getCallID())
                                   .build();
            }
            else
            {
                sLog.warn("Not all the call data is present so not allowing for call pull.");
                remoteCall = Core.RemoteCall.newBuilder()
                                   .setRemote(remoteCallAllowedAsDataPresent)
                                   .build();
            }
        }
        else
        {
            // No call data means there is no call to pull, so it is sent as remote false.
            remoteCall = Core.RemoteCall.newBuilder().setRemote(remoteCallAllowedAsDataPresent).build();
        }
        sendAccount(remoteCall);

        sLog.exit();
    }

    /**
     * Notify that the account details have updated
     */
    public void notifyAccountUpdated()
    {
        sendAccount();
    }

    /**
     * Reports logged out, without asking PreLoginUtils, while the ConfigurationService or its
     * global scope is missing.
     */
    private boolean getLoginState()
    {
        boolean isLoggedIn = false;

        if (sConfigService != null &&
            sConfigService.global() != null)
        {
            isLoggedIn = PreLoginUtils.isLoggedIn();
        }

        sLog.debug("User is logged in: " + isLoggedIn);
        return isLoggedIn;
    }

    /**
     * Returns the first state that applies, in priority order: forced update, CoS disallowing use,
     * expired password, then unaccepted EULA. For example, with FORCE_UPDATE and PASSWORD_EXPIRED
     * both true the result is FORCE_UPDATE. With no flags stored at all, the result is
     * TERMS_AND_PRIVACY_NOT_ACCEPTED, because the EULA flag defaults to false.
     */
    private Core.AvailabilityState getAvailabilityState()
    {
        if (sConfigService != null &&
            sConfigService.user() != null)
        {
            ScopedConfigurationService userConfigService = sConfigService.user();

            if (userConfigService.getBoolean(FORCE_UPDATE, false))
            {
                sLog.debug("Forcing update");
                return Core.AvailabilityState.FORCE_UPDATE;
            }

            if (!userConfigService.getBoolean(COS_ALLOWS_MAX_UC, true))
            {
                sLog.debug("No MaX UC allowed in CoS");
                return Core.AvailabilityState.MAX_UC_NOT_ALLOWED_IN_COS;
            }

            if (userConfigService.getBoolean(PASSWORD_EXPIRED, false))
            {
                sLog.debug("Password expired");
                return Core.AvailabilityState.PASSWORD_EXPIRED;
            }

            if (!userConfigService.getBoolean(LATEST_EULA_ACCEPTED, false))
            {
                sLog.debug("Legal documents not accepted");
                return Core.AvailabilityState.TERMS_AND_PRIVACY_NOT_ACCEPTED;
            }

            return Core.AvailabilityState.AVAILABLE_TO_USE;
        }

        sLog.debug("No config service");
        return Core.AvailabilityState.NO_CONFIG_SERVICE;
    }

    /**
     * False while no analytics service is registered.
     */
    private boolean getAskForRatings()
    {
        return WISPAActivator.getAnalyticsService() != null &&
               WISPAActivator.getAnalyticsService().getWaitingForUserRating();
    }

    /**
     * Returns whether the user's MaX location is missing and instructions on how to fix it (if there are any).
     *
     * @return whether the user needs to update their location, and instructions to do so
     */
    public Core.EmergencyLocationState getEmergencyLocationState()
    {
        // A null result tells sendAccount to leave the emergency location out. sResourceService is
        // used below without its own null check.
        if (sCommPortalService == null)
        {
            return null;
        }

        boolean isMissing = sCommPortalService.isMissingEmergencyLocationInformation();

        String instructionsIfMissing = sResourceService.getI18NString("BRAND_EMERGENCY_LOCATION_INSTRUCTIONS");
        // Protobuf builders reject null strings, so a missing resource becomes an empty
        // instructions text.
        if (instructionsIfMissing == null)
        {
            instructionsIfMissing = "";
        }

        return Core.EmergencyLocationState.newBuilder()
                       .setIsMissing(isMissing)
                       .setInstructionsIfMissing(instructionsIfMissing)
                       .build();
    }

    /**
     * Send account data.  All the data is populated in here directly from config or the relevant services.
     */
    private void sendAccount()
    {
        // Every overload funnels into the two-argument form, passing null for whichever optional
        // part is not being sent.
        sendAccount(null, null);
    }

    /**
     * Send account data.  All the data is populated in here directly from config or the relevant services.
     *
     * @param remoteCall Remote details
     */
    private void sendAccount(Core.RemoteCall remoteCall)
    {
        sendAccount(remoteCall, null);
    }

    /**
     * Send account data.  All the data is populated in here directly from config or the relevant services.
     *
     * @param connectivityState connectivity state of the solution
     */
    private void sendAccount(Core.ConnectivityState connectivityState)
    {
        sendAccount(null, connectivityState);
    }

    /**
     * Send account data.  All the data is populated in here directly from config or the relevant services.
     *
     * @param remoteCall Remote details
     * @param connectivityState connectivity state of the solution
     */
    private void sendAccount(Core.RemoteCall remoteCall, Core.ConnectivityState connectivityState)
    {
        // Rebuilds the whole account from current state on each call. Only remoteCall and
        // connectivityState are per-call; leaving them null omits them from this message.
        Core.Account.Builder accountBuilder = Core.Account.newBuilder();

        boolean isLoggedIn = getLoginState();
        accountBuilder.setIsLoggedIn(isLoggedIn);

        Core.AvailabilityState availabilityState = getAvailabilityState();
        accountBuilder.setAvailabilityState(availabilityState);

        // Build the non-optional data
        StringBuilder wispaLog = new StringBuilder("Sending non-optional account information over WISPA with");
        wispaLog.append(" is logged in: ").append(isLoggedIn);
        wispaLog.append(", availability state: ").append(availabilityState);

        boolean askForRatings = getAskForRatings();
        accountBuilder.setAskForRatings(askForRatings);
        wispaLog.append(", askForRatings: ").append(askForRatings);

        Core.EmergencyLocationState emergencyLocationState = getEmergencyLocationState();
        if (emergencyLocationState != null)
        {
            accountBuilder.setEmergencyLocationState(emergencyLocationState);
            wispaLog.append(", missing location: ").append(emergencyLocationState.getIsMissing());
        }

        // Add optional data if part of this update
        if (remoteCall != null)
        {
            accountBuilder.setRemoteCall(remoteCall);
            wispaLog.append(", remote call: ").append(remoteCall.getRemote());
        }

        if (connectivityState != null)
        {
            accountBuilder.setConnectivityState(connectivityState);
            wispaLog.append(", connectivity state: ").append(connectivityState);
        }

        int daysTillPasswordExpiry = PasswordExpiryManager.getDaysUntilExpiry();
        // -1 means there is no expiry value, and the field is then left unset.
        if (daysTillPasswordExpiry != -1)
        {
            accountBuilder.setDaysTillPasswordExpiry(daysTillPasswordExpiry);
            wispaLog.append(", days till password expiry: ").append(daysTillPasswordExpiry);
        }

        // SP configured URL names are added only once sUIService is set. An empty list adds
        // nothing.
        if (sUIService != null)
        {
            // Display the name/s of the url/s that is/are configured in the cloud hosted services list
            List<String> spConfiguredUrlNames = ServiceType.CLOUD_HOSTED.getNameOfSelectedService();
            if (!spConfiguredUrlNames.isEmpty())
            {
                sLog.debug("Sending SP configured url names");
                for (String spConfiguredUrlName : spConfiguredUrlNames)
                {
                    accountBuilder.addSpConfiguredUrlName(spConfiguredUrlName);
                }
            }
        }

        // The logged summary covers the fields appended above. The SP configured URL names are not
        // included in it.
        sLog.wispa(wispaLog.toString());

        Core.Account wispaAccount = accountBuilder.build();

        sendEvent(WISPAAction.DATA, wispaAccount);
    }

    /**
     * The three inbound event types map one-to-one to the handlers above. removeListeners drops
     * the same three to mirror this.
     */
    @Override
    public void addWispaEventListeners()
    {
        super.addWispaEventListeners();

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
     * Log WISPA messages sent correctly
     *
     * @param event Core WISPAAction flags
     * @param data  Core MessageLite data
     */
    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
        // data is cast according to the action, so a payload of another message type for that
        // action would throw ClassCastException. The salt is logged only through Hasher.logHasher.
        switch (event)
        {
            case MOTION:
                Core.CoreMotion coreMotion = (Core.CoreMotion)data;
                sLog.wispa("Sending core motion with set shutdown: " + coreMotion.getShutdown());
                break;
            case NOTION:
                Core.CoreNotion coreNotion = (Core.CoreNotion)data;
                sLog.wispa("Sending core notion with set salt: " + Hasher.logHasher(coreNotion.getSetSalt()));
                break;
            case DATA:
                Core.Account account = (Core.Account)data;
                sLog.wispa("Sending core data message with login state: " + account.getIsLoggedIn() +
                           " and connectivity state: " + account.getConnectivityState());
                break;
            default:
                sLog.error("Unknown core wispa action: " + event);
                break;
        }
    }

    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    /**
     * The ConfigurationService is always needed, and it is enough while the user is logged out and
     * not logging in via a link. Otherwise ShutdownService, BrandingService,
     * ChangePasswordService, CommPortalService, ResourceManagementService and InsightsService must
     * all be set, plus UpdateService except on macOS. For example, a logged-in Mac user with every
     * service except UpdateService can run actions, while the same user on another OS cannot.
     */
    @Override
    protected boolean canRunActions()
    {
        // Check that the basic essentials to run things are up and running.
        boolean canRunActions = sConfigService != null && (
                // The ConfigService is always required. The other services are only required when
                // logged in, or when logging in automatically via a link.
                !getLoginState() && !ProvisioningParams.shouldAutomaticallyLoginViaLink() ||
                sShutdownService != null &&
                        (sBrandingService != null &&
                         (OSUtils.isMac() || sUpdateService != null) &&
                         sChangePasswordService != null &&
                         sCommPortalService != null &&
                         sResourceService != null &&
                         sInsightsService != null));

        if (!canRunActions)
        {
            // Builds a comma-separated list of missing services for the log. One entry stands for
            // the whole group of login-time services, and it is added only when sBrandingService
            // is null.
            String nullServices = "";
            if (sConfigService == null)
            {
                nullServices += "sConfigService,";
            }
            if (sShutdownService == null)
            {
                nullServices += "sShutdownService,";
            }
            if (sBrandingService == null)
            {
                nullServices += "at least one of: sBrandingService," +
                                                 "sUpdateService," +
                                                 "sChangePasswordServices" +
                                                 "CommPortalService," +
                                                 "sResourceService," +
                                                 "sInsightsService";
            }

            sLog.wispa("Cannot run actions yet because this service is null: " + nullServices);
        }

        return canRunActions;
    }
}

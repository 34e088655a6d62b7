/*
 * Serves the branding namespace of the WISPA socket connection: it registers handlers for GET,
 * LIST and ACTION events, acknowledges each event at once, and hands the real work to a
 * WISPAProcessThread through ensureActionRuns. The constructor asks for four services
 * asynchronously. When all of them are registered, the callback stores them in static fields, sets
 * mIsCDAP from whether a CDAP URL is configured, and calls processQueuedActions. GET can fetch
 * branding for a given uid and then, like the notifyUpdateServiceProvider overloads, builds one
 * ServiceProvider message from configuration, resources, CDAP and stored credentials. LIST sends
 * the CDAP provider list, and logMessage logs both kinds of outgoing message.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Branding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.plugin.eula.LegalDocumentType;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.MessageHelper;
import net.java.dalvinix.communicator.service.cdap.CDAPService;
import net.java.dalvinix.communicator.service.cdap.CDAPServiceProviderNotFoundException;
import net.java.dalvinix.communicator.service.cdap.ServiceProviderDetails;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Base64;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.launchutils.ProvisioningParams;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.StringUtils;

/**
 * <p>Branding namespace handler</p>
 *
 * Creates and handles the incoming and outgoing messages for the branding name space
 */
public class BrandingNamespaceHandler extends NamespaceHandler
{
    /**
     * Configuration key for the selected provider uid; sendSelectedServiceProviderDetails reads it
     * with NO_SERVICE_PROVIDER as the default.
     */
    public static final String PROPERTY_SERVICE_PROVIDER_ID = "net.java.dalvinix.communicator.plugin.cdap"
        + ".service_provider_id";

    /**
     * Configuration key for the provider display name; when it is unset, the APPLICATION_NAME
     * resource setting is sent instead.
     */
    public static final String PROPERTY_SERVICE_PROVIDER_NAME =
        "net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME";

    /**
     * Configuration key read once in the services callback; any non-empty value turns on CDAP
     * mode.
     */
    private static final String PROPERTY_CDAP_URL = "net.java.dalvinix.communicator.plugin.cdap.URL";

    /**
     * Configuration key for the username, which is the second choice in the username priority
     * order.
     */
    private static final String CONFIG_USERNAME = "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";

    /**
     * Looked up both as a resource setting and as a configuration boolean in
     * isRememberPasswordAllowed, and the configuration value wins.
     */
    private static final String PNAME_ALLOW_SAVE_PASSWORD =
        "net.java.dalvinix.communicator.util.swing.auth.ALLOW_SAVE_PASSWORD";

    /**
     * Configuration boolean that only counts when saving the password is allowed, see
     * isRememberMeTicked.
     */
    private static final String PNAME_SAVE_PASSWORD_TICKED =
        "net.java.dalvinix.communicator.util.swing.auth.SAVE_PASSWORD_TICKED";

    // Properties

    private static final String PROPERTY_APPLICATION_ID = "net.java.dalvinix.communicator.plugin.provisioning.APPLICATION_ID";

    private static final String APP_EULA_TITLE = "plugin.eula.DEFAULT_EULA_TITLE";

    private static final String CARRIER_EULA_TITLE = "plugin.eula.EXTRA_EULA_TITLE";

    private static final String APP_EULA_DEFAULT_TEXT = "plugin.eula.EULA_PROMPT_DEFAULT";

    private static final String APP_EULA_BRANDED_TEXT = "plugin.eula.EULA_PROMPT";

    private static final String CARRIER_EULA_TEXT = "plugin.eula.CARRIER_EULA_TEXT";

    private static final String PRIVACY_STATEMENT_TITLE_CDAP = "plugin.eula.cdap.privacy.TAB_TITLE";

    private static final String PRIVACY_STATEMENT_TITLE_TAILORED = "plugin.eula.tailored.privacy.TAB_TITLE";

    /**
     * Sentinel uid meaning no provider is stored; it is sent as-is when branding has not yet been
     * checked.
     */
    private static final String NO_SERVICE_PROVIDER = "-1";

    /**
     * Uid forced into every details message when mIsCDAP is false, so a build without a CDAP URL
     * always reports a provider.
     */
    private static final String TAILORED_SERVICE_PROVIDER = "0";

    /**
     * Configuration key for the remembered username, the last choice in the username priority
     * order.
     */
    private static final String REMEMBERED_USERNAME =
        "net.java.dalvinix.communicator.plugin.desktoputil.credentials.REMEMBERED_USERNAME";

    /**
     * Key passed to the credentials service to load the remembered password; only the password's
     * length leaves this class.
     */
    private static final String REMEMBERED_PASSWORD =
        "net.java.dalvinix.communicator.plugin.desktoputil.credentials";

    /**
     * Set only in the services callback, so it stays false until then and whenever no CDAP URL is
     * set; it drives uid selection, the privacy title and whether a carrier EULA is sent.
     */
    private boolean mIsCDAP = false;

    private static final Logger sLog = Logger.getLogger(BrandingNamespaceHandler.class);

    /**
     * The namespace handled by this class.
     */
    private static final WISPANamespace NAMESPACE = WISPANamespace.BRANDING;

    /**
     * These services are static, so every instance shares them; they are null until a constructor
     * callback fires, and a later instance's callback reassigns them.
     */
    private static CDAPService sCDAPService;

    private static ConfigurationService sConfigurationService;

    private static ResourceManagementService sResourceManagementService;

    private static CredentialsStorageService sCredentialsService;

    /**
     * Creates a new branding namespace handler and initializes the required service dependencies
     *
     * @param connector WISPA connector to use
     */
    public BrandingNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector);

        // Runs once every requested service is available; until then canRunActions returns false
        // because the static fields are still null.
        ServiceUtils.MultiServiceCallback servicesRegisteredCallback = new ServiceUtils.MultiServiceCallback()
        {
            /**
             * Called when all of the requested services are registered.
             */
            @Override
            public void onServicesRegistered()
            {
                sLog.info("Got all services");
                sCDAPService = WISPAActivator.getCdapService();
                sResourceManagementService = WISPAActivator.getResourceService();
                sConfigurationService = WISPAActivator.getConfigurationService();
                sCredentialsService = WISPAActivator.getCredentialsService();

                String cdapUrl = sConfigurationService.global()
                    .getString(PROPERTY_CDAP_URL);

                // A null or empty URL leaves mIsCDAP false, which puts the handler in tailored
                // mode.
                mIsCDAP = !StringUtils.isNullOrEmpty(cdapUrl);

                // Called last, after all four services and mIsCDAP are set, because the queued
                // actions read them.
                processQueuedActions();
            }
        };

        // The same four services that canRunActions checks for null.
        Class<?>[] services = {CDAPService.class, ConfigurationService.class, ResourceManagementService.class,
            CredentialsStorageService.class};
        ServiceUtils.getServices(WISPAActivator.getBundleContext(), services, servicesRegisteredCallback);
    }

    /**
     * Processes an incoming branding action
     *
     * @param client The {@link SocketIOClient} that the message was received from
     * @param args The {@link MultiTypeArgs} contains the underlying data of received message
     * @param ackSender The {@link AckRequest} used to send an acknowledgement to a received message
     */
    public void handleAction(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.entry();

        // Argument 1 of each incoming event is the correlator, and argument 0 is the wrapped byte
        // payload.
        sLog.wispa("Handle branding action in message, correlator: " + args.get(1));

        // The ack goes out before parsing, so the sender is acknowledged even when the payload is
        // then dropped as malformed.
        ackSender.sendAckData();

        Branding.BrandingAction brandingAction;

        try
        {
            // A parse failure ends the handler here; nothing is queued and no reply is sent.
            brandingAction = Branding.BrandingAction.parseFrom(MessageHelper.unwrapData((byte[]) args.get(0)));
        }
        catch (InvalidProtocolBufferException e)
        {
            // Error processing service provider data, ignore message
            sLog.error("Error parsing branding action data: " + e);
            sLog.exit();
            return;
        }

        sLog.wispa("Process branding action, " + brandingAction.toString()
            + " in message, correlator: " + args.get(1));

        // The branding work runs in a WISPAProcessThread started through ensureActionRuns, not on
        // the socket event thread.
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.entry();

            // Clearing the service provider is the only action handled; any other action is only
            // logged as an error.
            if (brandingAction.getClearServiceProvider())
            {
                sLog.info("Clear service provider data");
                WISPAActivator.getImageLoaderService()
                    .clearCache();

                // Clears the image loader cache first, then the stored branding info.
                PreLoginUtils.clearBrandingInfo(true);
            }
            else
            {
                sLog.error("Unknown branding action");
            }
        });

        ensureActionRuns("processBrandingAction", processThread);

        sLog.exit();
    }

    /**
     * Processes an incoming branding get action
     *
     * @param client The {@link SocketIOClient} that the message was received from
     * @param args The {@link MultiTypeArgs} contains the underlying data of received message
     * @param ackSender The {@link AckRequest} used to send an acknowledgement to a received message
     */
    public void handleGet(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.entry();

        sLog.wispa("Handle get service provider in message, correlator: " + args.get(1));

        ackSender.sendAckData();

        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.entry();

            sLog.wispa("Process get service provider data in message, correlator: " + args.get(1));

            try
            {
                // Parsing happens inside the worker, so a bad payload shows an error dialog to the
                // user instead of being silently dropped.
                Branding.ServiceProvider requestedProvider =
                    Branding.ServiceProvider.parseFrom(MessageHelper.unwrapData((byte[]) args.get(0)));

                String uid = requestedProvider.getUid();

                // An empty uid skips the fetch, but the details of whatever provider is already
                // stored are still sent.
                if (!uid.isEmpty())
                {
                    // May throw IOException or CDAPServiceProviderNotFoundException; both are
                    // caught below.
                    sCDAPService.fetchAndSaveBrandingInfo(requestedProvider.getUid(), true);
                }
                else
                {
                    sLog.info("service provider identificator is empty, return existing service provider");
                }
            }
            catch (InvalidProtocolBufferException e)
            {
                // Error processing service provider data
                sLog.error("Error parsing service provider id: " + e);
                // Each failure path shows a modal error and returns before
                // sendSelectedServiceProviderDetails, so the client gets no DATA reply for that
                // request.
                showPreLoginError("service.gui.LOGIN_INTERNAL_ERROR");
                return;
            }
            catch (IOException e)
            {
                sLog.error("Could not retrieve branding information due to network issue");
                showPreLoginError("service.gui.LOGIN_NETWORK_ERROR");
                return;
            }
            catch (CDAPServiceProviderNotFoundException e)
            {
                sLog.error("Client has no branding information!");
                showPreLoginError("service.gui.LOGIN_INTERNAL_ERROR");
                return;
            }

            // Reached only when parsing and any fetch succeeded; the username is always sent as
            // editable here.
            sendSelectedServiceProviderDetails(true, null);

            sLog.exit();
        });

        ensureActionRuns("processServiceProviderGet", processThread);

        sLog.exit();
    }

    /**
     * Processes an incoming branding list action
     *
     * @param client The {@link SocketIOClient} that the message was received from
     * @param args The {@link MultiTypeArgs} contains the underlying data of received message
     * @param ackSender The {@link AckRequest} used to send an acknowledgement to a received message
     */
    public void handleList(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.entry();

        sLog.wispa("Handle list service providers in message, correlator: " + args.get(1));

        ackSender.sendAckData();

        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.entry();

            sLog.wispa("Process list service providers in message, correlator: " + args.get(1));

            // No payload is parsed for a list request; the reply depends only on what the CDAP
            // service currently holds.
            sendServiceProviderList();

            sLog.exit();
        });

        ensureActionRuns("processListServiceProviders", processThread);

        sLog.exit();
    }

    /**
     * The three overloads differ only in the defaults they pass: editable username and no
     * documents flagged as updated, unless given otherwise.
     */
    public void notifyUpdateServiceProvider()
    {
        sLog.info("Notifying Electron about existing service provider");
        sendSelectedServiceProviderDetails(true, null);
    }

    public void notifyUpdateServiceProvider(boolean usernameEditable)
    {
        sLog.info("Notifying Electron about existing service provider: " + usernameEditable);
        sendSelectedServiceProviderDetails(usernameEditable, null);
    }

    public void notifyUpdateServiceProvider(List<LegalDocumentType> documentTypes)
    {
        sLog.info("Notifying Electron about existing service provider: " + documentTypes.toString());
        sendSelectedServiceProviderDetails(true, documentTypes);
    }

    /**
     * Builds and sends one DATA event. If a provider uid is known, it fills in the name, legal
     * documents, logo, password and login flags, the application id and a username. Otherwise it
     * sends an empty uid or "-1" so the client can tell that no provider exists from the case
     * where branding has not been checked yet.
     */
    private void sendSelectedServiceProviderDetails(boolean usernameEditable,
        List<LegalDocumentType> updatedDocuments)
    {
        sLog.entry();

        Branding.ServiceProvider.Builder serviceProvider = Branding.ServiceProvider.newBuilder();

        String uid = sConfigurationService.global().getString(PROPERTY_SERVICE_PROVIDER_ID, NO_SERVICE_PROVIDER);

        // Because this override runs after the read, the no-provider branch below can only be
        // reached in CDAP mode.
        if (!mIsCDAP)
        {
            sLog.info("There is no CDAP url, set default service provider uid for tailored build");
            uid = TAILORED_SERVICE_PROVIDER;
        }

        if (!NO_SERVICE_PROVIDER.equals(uid))
        {
            sLog.info("Sending existing service provider data with uid: " + uid);
            serviceProvider.setUid(uid);

            serviceProvider.setName(sConfigurationService.global().getString(PROPERTY_SERVICE_PROVIDER_NAME,
                sResourceManagementService.getSettingsString("service.gui.APPLICATION_NAME")));

            serviceProvider.addAllDocument(getLegalDocuments(updatedDocuments));
            // The logo string's bytes are Base64-encoded and then wrapped in a ByteString for the
            // proto field.
            serviceProvider.setLogo(ByteString.copyFrom(Base64.encode(sCDAPService.getBrandingLogo()
                .getBytes())));
            serviceProvider.setSavePasswordAllowed(isRememberPasswordAllowed());
            serviceProvider.setIsUsernameEditable(usernameEditable);
            serviceProvider.setRememberMe(isRememberMeTicked());
            serviceProvider.setIsEmailLoginEnabled(ConfigurationUtils.isEmailLoginEnabled());
            serviceProvider.setApplicationId(sConfigurationService.global()
                                                 .getString(PROPERTY_APPLICATION_ID, ""));
            /*
            Use username from one these sources according to the following order of priority:
            1. From ProvisioningParams; if explicitly set and the user is not currently logged in
            2. Configuration service
            3. From the remembered username and password if they exist
             */
            String usernameFromConfig = sConfigurationService.global().getString(CONFIG_USERNAME);
            // The provisioning subscriber is used only before login; once logged in, the
            // configured or remembered username takes over.
            if (ProvisioningParams.getSubscriber() != null && !PreLoginUtils.isLoggedIn())
            {
                serviceProvider.setUsername(ProvisioningParams.getSubscriber());
            }
            else if (usernameFromConfig != null)
            {
                serviceProvider.setUsername(usernameFromConfig);
            }
            else
            {
                String rememberedUsername = sConfigurationService.global().getString(REMEMBERED_USERNAME);
                if (rememberedUsername != null)
                {
                    // Only the password's length is sent, with 0 when nothing is stored; for
                    // example, a stored password "secret1" is sent as length 7.
                    String rememberedPassword = sCredentialsService.global().loadPassword(REMEMBERED_PASSWORD);
                    int rememberedPasswordLength = (rememberedPassword != null) ? rememberedPassword.length() : 0;
                    serviceProvider.setUsername(rememberedUsername);
                    serviceProvider.setPasswordLength(rememberedPasswordLength);
                }
            }
        }
        else
        {
            // An empty uid means branding was checked and none exists, so the client shows the
            // welcome screen; "-1" means the check has not happened yet.
            if (PreLoginUtils.isBrandingChecked)
            {
                sLog.info("No branding info, notifying Electron to show welcome screen");

                serviceProvider.setUid("");
            }
            else
            {
                sLog.info("Branding not checked, send unknown service provider with uid: -1");

                serviceProvider.setUid(NO_SERVICE_PROVIDER);
            }
        }

        // The message type sent here must match the DATA case in logMessage, which casts to
        // ServiceProvider.
        sendEvent(WISPAAction.DATA, serviceProvider.build());

        sLog.exit();
    }

    private List<Branding.LegalDocument> getLegalDocuments(List<LegalDocumentType> updatedDocuments)
    {
        // The list always holds the app EULA first and the privacy statement last, with the
        // carrier EULA between them only when it exists, so it has two or three entries.
        List<Branding.LegalDocument> legalDocuments = new ArrayList<>();

        // A null updatedDocuments list means nothing is flagged as updated; otherwise a document
        // is flagged only when its type is in the list.
        legalDocuments.add(getBaseEULA(updatedDocuments != null && updatedDocuments.contains(
            LegalDocumentType.APP_EULA)));

        Branding.LegalDocument carrierEULA =
            getCarrierEULA(updatedDocuments != null && updatedDocuments.contains(LegalDocumentType.CARRIER_EULA));

        if (carrierEULA != null)
        {
            legalDocuments.add(carrierEULA);
        }

        legalDocuments.add(getPrivacyStatement());

        return legalDocuments;
    }

    private Branding.LegalDocument getBaseEULA(boolean isUpdated)
    {
        Branding.LegalDocument.Builder baseEULA = Branding.LegalDocument.newBuilder();
        baseEULA.setTitle(getAppEULATitle());
        baseEULA.setContent(getAppEULAContent());
        baseEULA.setIsUpdated(isUpdated);

        return baseEULA.build();
    }

    private Branding.LegalDocument getCarrierEULA(boolean isUpdated)
    {
        // A null return here tells getLegalDocuments to leave the carrier EULA out.
        String carrierEULAText = getCarrierEULAContent();

        if (carrierEULAText == null)
        {
            return null;
        }
        else
        {
            Branding.LegalDocument.Builder legalDocument = Branding.LegalDocument.newBuilder();
            legalDocument.setTitle(getCarrierEULATitle());
            legalDocument.setContent(carrierEULAText);
            legalDocument.setIsUpdated(isUpdated);

            return legalDocument.build();
        }
    }

    private Branding.LegalDocument getPrivacyStatement()
    {
        Branding.LegalDocument.Builder legalDocument = Branding.LegalDocument.newBuilder();

        legalDocument.setTitle(getAppPrivacyStatementTitle());
        legalDocument.setContent(sCDAPService.getAppPrivacyStatementContent());
        // The privacy statement is never flagged as updated, whatever document list is passed in.
        legalDocument.setIsUpdated(false);

        return legalDocument.build();
    }

    /**
     * Precedence is: default true, then the resource setting if present, then the configuration
     * value if set. For example, a resource value of "false" with no configuration value gives
     * false, and a configuration value of true then gives true.
     */
    private static boolean isRememberPasswordAllowed()
    {
        boolean allowRememberPassword = true;

        String allowRemPassStr = sResourceManagementService.getSettingsString(PNAME_ALLOW_SAVE_PASSWORD);

        if (allowRemPassStr != null)
        {
            allowRememberPassword = Boolean.parseBoolean(allowRemPassStr);
        }

        allowRememberPassword = sConfigurationService.global().getBoolean(PNAME_ALLOW_SAVE_PASSWORD,
            allowRememberPassword);

        return allowRememberPassword;
    }

    private static boolean isRememberMeTicked()
    {
        // The configuration tick only counts when saving is allowed, so a stale tick cannot turn
        // on remember-me after saving is forbidden.
        return isRememberPasswordAllowed()
            && sConfigurationService.global().getBoolean(PNAME_SAVE_PASSWORD_TICKED, false);
    }

    private void sendServiceProviderList()
    {
        sLog.entry();

        // The map is keyed by name, and HashMap iteration sets the order of the list, so the
        // client cannot rely on any particular order.
        HashMap<String, ServiceProviderDetails> serviceProviders = sCDAPService.getServiceProviders();

        Branding.ServiceProviderList.Builder serviceProviderList = Branding.ServiceProviderList.newBuilder();

        // A null map still produces an empty list event, so every list request gets a reply.
        if (serviceProviders == null)
        {
            sLog.warn("No service providers");
        }
        else
        {
            serviceProviders.forEach((name, sp) ->
            {
                Branding.ServiceProvider.Builder serviceProvider = Branding.ServiceProvider.newBuilder();
                serviceProvider.setUid(sp.getId());
                serviceProvider.setName(sp.getName());

                serviceProviderList.addServiceProvider(serviceProvider.build());
            });
        }

        // Must match the DATA_LIST case in logMessage, which casts to ServiceProviderList.
        sendEvent(WISPAAction.DATA_LIST, serviceProviderList.build());

        sLog.exit();
    }

    private String getAppEULATitle()
    {
        return sResourceManagementService.getI18NString(APP_EULA_TITLE);
    }

    private String getAppEULAContent()
    {
        // The branded text wins when it is non-empty; otherwise the default prompt text is used.
        String eulaText = sResourceManagementService.getI18NString(APP_EULA_BRANDED_TEXT);

        if (StringUtils.isNullOrEmpty(eulaText))
        {
            sLog.info("No branded EULA, use default");
            eulaText = sResourceManagementService.getI18NString(APP_EULA_DEFAULT_TEXT);
        }
        else
        {
            sLog.info("Using branded EULA");
        }

        return eulaText;
    }

    private String getAppPrivacyStatementTitle()
    {
        String privacyStatementTitle;

        // The title resource depends on the mode read once at service registration.
        if (mIsCDAP)
        {
            privacyStatementTitle = sResourceManagementService.getI18NString(PRIVACY_STATEMENT_TITLE_CDAP);
        }
        else
        {
            privacyStatementTitle = sResourceManagementService.getI18NString(PRIVACY_STATEMENT_TITLE_TAILORED);
        }

        return privacyStatementTitle;
    }

    private String getCarrierEULATitle()
    {
        return sResourceManagementService.getI18NString(CARRIER_EULA_TITLE);
    }

    private String getCarrierEULAContent()
    {
        String carrierEulaText = sResourceManagementService.getI18NString(CARRIER_EULA_TEXT);

        // Carrier EULA text is offered only in CDAP mode and only when it is non-empty; otherwise
        // null is returned and the document is left out.
        if (mIsCDAP && !StringUtils.isNullOrEmpty(carrierEulaText))
        {
            return carrierEulaText;
        }

        sLog.info("Carrier EULA text doesn't exist");

        return null;
    }

    private void showPreLoginError(String errorMessageRes)
    {
        // Both the title and the message are looked up as i18n strings, so errorMessageRes must be
        // a resource key, not display text.
        String title = sResourceManagementService.getI18NString("service.gui.ERROR");
        String message = sResourceManagementService.getI18NString(errorMessageRes);

        final ErrorDialog errorDialog = new ErrorDialog(title, message);
        errorDialog.setModal(true);
        errorDialog.showDialog();
    }

    /**
     * Adds the event listeners for each single event required in this namespace
     */
    @Override
    public void addWispaEventListeners()
    {
        // The parent's listeners are registered first; then the three branding events are routed
        // to their handlers.
        super.addWispaEventListeners();

        mConnector.addEventListener(NAMESPACE, WISPAAction.GET, this::handleGet);
        mConnector.addEventListener(NAMESPACE, WISPAAction.LIST, this::handleList);
        mConnector.addEventListener(NAMESPACE, WISPAAction.ACTION, this::handleAction);

        sLog.debug("Event listeners added");
    }

    /**
     * Removes the event listeners from the namespace
     */
    @Override
    public void removeListeners()
    {
        super.removeListeners();

        // Removes the same three events registered in addWispaEventListeners.
        mConnector.removeEventListener(NAMESPACE, WISPAAction.GET);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.LIST);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.ACTION);

        sLog.debug("Event listeners removed");
    }

    /**
     * Determines whether or not we can run the actions for this class.
     *
     * @return True if we can run the actions, false otherwise.
     */
    @Override
    protected boolean canRunActions()
    {
        // True only after the services callback has set all four static fields.
        return sCDAPService != null && sConfigurationService != null && sResourceManagementService != null
            && sCredentialsService != null;
    }

    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    /**
     * Executes type specific logging for the given event type
     *
     * @param event Name of the WISPA event to be logged
     * @param data The proto messages data to be logged
     */
    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
        // Each cast relies on the sender pairing the event with its proto type: DATA_LIST with
        // ServiceProviderList and DATA with ServiceProvider.
        switch (event)
        {
            case DATA_LIST:
                Branding.ServiceProviderList serviceProviders;
                serviceProviders = (Branding.ServiceProviderList) data;
                sLog.wispa("Sending branding datalist message with service providers: "
                    + serviceProviders.getServiceProviderList());
                break;
            case DATA:
                Branding.ServiceProvider serviceProvider = (Branding.ServiceProvider) data;
                sLog.wispa("Sending branding data message with service provider name: "
                    + serviceProvider.getName());
                break;
            default:
                sLog.error("Unknown branding wispa action: " + event);
                break;
        }
    }
}

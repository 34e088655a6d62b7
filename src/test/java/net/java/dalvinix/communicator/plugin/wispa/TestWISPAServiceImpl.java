/*
 * Unit tests that check WISPAServiceImpl.notify routes each namespace, action and payload to the
 * matching method on that namespace's handler. setUp replaces the static lookups on WISPAActivator
 * and ProtocolProviderActivator with mocks, stubs the connector to hand out one mocked handler per
 * namespace, then builds a new service around that connector. after() must close the static mocks
 * before the next setUp opens them again. Each test makes one or more notify calls, then verifies
 * the exact handler method and argument, so a payload routed to the wrong overload or handler
 * fails.
 */
package net.java.dalvinix.communicator.plugin.wispa;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import java.util.ArrayList;

import net.java.dalvinix.communicator.plugin.eula.LegalDocumentType;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.processing.BrandingNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.ContactsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.CoreNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.MeetingsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.MessagingNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.SettingsNamespaceHandler;
import net.java.dalvinix.communicator.service.calljump.CallData;
import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.service.commportal.ConnectionState;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;
import net.java.dalvinix.communicator.service.update.UpdateDownloadState;
import net.java.dalvinix.communicator.service.update.UpdateInfo;
import net.java.dalvinix.communicator.service.update.UpdateProgressInformation;
import net.java.dalvinix.communicator.service.update.UpdateState;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;

import org.jitsi.service.configuration.DummyConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Testcases for {@link WISPAServiceImpl}
 */
@ExtendWith(MockitoExtension.class)
public class TestWISPAServiceImpl
{
    /**
     * Reassigned in every setUp with a new instance wrapping that test's connector, so no test
     * reuses the service built for another.
     */
    private static WISPAServiceImpl sWISPAService;

    /**
     * Returned by the mocked WISPAActivator.getCertificateService; no test stubs or verifies
     * anything on it.
     */
    @Mock
    CertificateService mCertificateService;
    /**
     * These three are returned by the mocked ProtocolProviderActivator accessors; no test verifies
     * them, they only keep those lookups from returning null.
     */
    @Mock
    GlobalDisplayDetailsService mGlobalDisplayDetailsService;
    @Mock
    MetaContactListService mMetaContactListService;
    @Mock
    ResourceManagementService mResourceManagementService;

    /**
     * Created by hand in setUp rather than by the extension; its getHandler stubs are the only
     * link between the service and the handler mocks below.
     */
    ElectronAPIConnector mConnector;

    /**
     * Contact payload; verification matches it by identity, so nothing on it is stubbed.
     */
    @Mock
    MetaContact mContact;

    /**
     * One handler mock per WISPANamespace, handed out by the connector stubs in setUp; each test
     * verifies only the handler its namespace selects.
     */
    @Mock
    ContactsNamespaceHandler mContactsHandler;
    @Mock
    MeetingsNamespaceHandler mMeetingsHandler;
    @Mock
    MessagingNamespaceHandler mMessagingHandler;
    @Mock
    CoreNamespaceHandler mCoreHandler;
    @Mock
    SettingsNamespaceHandler mSettingsHandler;
    @Mock
    BrandingNamespaceHandler mBrandingHandler;

    /**
     * Static mocks stay registered on the current thread until closed, so each one must be closed
     * after its test or the next mockStatic on the same class fails.
     */
    private MockedStatic<WISPAActivator> wispaActivatorMockedStatic;
    private MockedStatic<ProtocolProviderActivator> protocolProviderActivatorMockedStatic;

    @BeforeEach
    public void setUp() {
        // Opened first so that the stubs below can be attached and any static accessor call during
        // the test returns a mock or null instead of real activator state.
        wispaActivatorMockedStatic = Mockito.mockStatic(WISPAActivator.class);
        protocolProviderActivatorMockedStatic = Mockito.mockStatic(ProtocolProviderActivator.class);

        wispaActivatorMockedStatic.when(WISPAActivator::getCertificateService).thenReturn(mCertificateService);
        // A real DummyConfigurationService rather than a mock, so configuration reads go through
        // an actual implementation instead of returning Mockito defaults.
        wispaActivatorMockedStatic.when(WISPAActivator::getConfigurationService).thenReturn(new DummyConfigurationService());

        protocolProviderActivatorMockedStatic.when(ProtocolProviderActivator::getGlobalDisplayDetailsService).thenReturn(mGlobalDisplayDetailsService);
        protocolProviderActivatorMockedStatic.when(ProtocolProviderActivator::getContactListService).thenReturn(mMetaContactListService);
        protocolProviderActivatorMockedStatic.when(ProtocolProviderActivator::getResourceService).thenReturn(mResourceManagementService);

        mConnector = mock(ElectronAPIConnector.class);

        // lenient() is required because MockitoExtension uses strict stubs and each test touches
        // only one of these six stubs; the unused ones would otherwise fail the test as
        // unnecessary stubbing.
        lenient().when(mConnector.getHandler(WISPANamespace.CONTACTS)).thenReturn(mContactsHandler);
        lenient().when(mConnector.getHandler(WISPANamespace.MEETINGS)).thenReturn(mMeetingsHandler);
        lenient().when(mConnector.getHandler(WISPANamespace.MESSAGING)).thenReturn(mMessagingHandler);
        lenient().when(mConnector.getHandler(WISPANamespace.CORE)).thenReturn(mCoreHandler);
        lenient().when(mConnector.getHandler(WISPANamespace.SETTINGS)).thenReturn(mSettingsHandler);
        lenient().when(mConnector.getHandler(WISPANamespace.BRANDING)).thenReturn(mBrandingHandler);

        // Built last so the connector already answers getHandler for every namespace when the
        // service is created.
        sWISPAService = new WISPAServiceImpl(mConnector);
    }

    @AfterEach
    public void after() {
        // Releases the static stubs; skipping this would leave them registered and break the next
        // setUp.
        wispaActivatorMockedStatic.close();
        protocolProviderActivatorMockedStatic.close();
    }

    /**
     * Notify data without providing the meta contact
     */
    @Test
    public void testNullData()
    {
        // A DATA notify with a null payload must not reach the contacts handler.
        sWISPAService.notify(WISPANamespace.CONTACTS, WISPAAction.DATA, null);

        // any() also matches null, so this fails if notifyUpdateContact is called at all, even
        // with the null payload.
        verify(mContactsHandler, never()).notifyUpdateContact(any());
    }

    /**
     * Created contact should be notified to the handler
     */
    @Test
    public void testCreateContact()
    {
        // A MetaContact with DATA selects notifyUpdateContact; verify without times() requires
        // exactly one call.
        sWISPAService.notify(WISPANamespace.CONTACTS, WISPAAction.DATA, mContact);

        verify(mContactsHandler).notifyUpdateContact(mContact);
    }

    /**
     * Deleted contact should be notified to the handler
     */
    @Test
    public void testDeleteContact()
    {
        // DELETED with the same payload type selects notifyDeleteContact instead, so the action
        // and not only the payload class decides the handler method.
        sWISPAService.notify(WISPANamespace.CONTACTS, WISPAAction.DELETED, mContact);
        verify(mContactsHandler).notifyDeleteContact(mContact);
    }

    /**
     * Updated contact should be notified to the handler
     */
    @Test
    public void testModifyContact()
    {
        // Same DATA path as testCreateContact, since a new and a changed contact both arrive as
        // DATA.
        sWISPAService.notify(WISPANamespace.CONTACTS, WISPAAction.DATA, mContact);
        verify(mContactsHandler).notifyUpdateContact(mContact);
    }

    /**
     * Tests whether the contact motion trigger works when requested to show
     * contact
     */
    @Test
    public void testDisplayContact()
    {
        // The handler must receive the WISPAMotion object itself, not the contact wrapped inside
        // it.
        WISPAMotion wispaMotion = new WISPAMotion(WISPAMotionType.DISPLAY_CONTACT, mContact);
        sWISPAService.notify(WISPANamespace.CONTACTS, WISPAAction.MOTION, wispaMotion);

        verify(mContactsHandler).notifyContactsMotion(wispaMotion);
    }

    /**
     * Tests whether the contact motion trigger works when requested to notify
     * contact
     */
    @Test
    public void testNotifyContact()
    {
        WISPAMotion wispaMotion = new WISPAMotion(WISPAMotionType.NOTIFY_CONTACT_NOW_AVAILABLE, mContact);
        // A different motion type in the same namespace still goes unchanged to
        // notifyContactsMotion; the service does not split contact motions by type.
        sWISPAService.notify(WISPANamespace.CONTACTS, WISPAAction.MOTION, wispaMotion);
        verify(mContactsHandler).notifyContactsMotion(wispaMotion);
    }

    /**
     * When a new message is received on messaging then it should be notified to
     * the messaging handler.
     */
    @Test
    public void testChatReceived()
    {
        // Received and delivered events both go to notifyUpdateChat, so the messaging DATA path
        // accepts either event class.
        MessageReceivedEvent chatReceived = mock(MessageReceivedEvent.class);
        sWISPAService.notify(WISPANamespace.MESSAGING, WISPAAction.DATA, chatReceived);
        verify(mMessagingHandler).notifyUpdateChat(chatReceived);
    }

    /**
     * When a message is delivered on messaging then it should be notified to
     * the messaging handler.
     */
    @Test
    public void testChatDelivered()
    {
        MessageDeliveredEvent chatDelivered = mock(MessageDeliveredEvent.class);
        sWISPAService.notify(WISPANamespace.MESSAGING, WISPAAction.DATA, chatDelivered);
        verify(mMessagingHandler).notifyUpdateChat(chatDelivered);
    }

    /**
     * Shutdown request to be properly passed to application
     */
    @Test
    public void testSendShutdownRequest()
    {
        WISPAMotion shutdownRequest = new WISPAMotion(WISPAMotionType.SHUTDOWN);
        // A motion carrying only its type, with no payload, is still forwarded as one object to
        // notifyCoreMotion.
        sWISPAService.notify(WISPANamespace.CORE, WISPAAction.MOTION, shutdownRequest);
        verify(mCoreHandler).notifyCoreMotion(shutdownRequest);
    }

    /**
     * Core data reaches the handler's notify for its type: connectivity, remote calls, or the
     * account itself when there is none
     */
    @Test
    public void testCoreData()
    {
        ConnectionState connectionState = new ConnectionState(true, false);
        // The field values do not matter here; only the same instance has to reach the handler.
        CallData callData = new CallData("", "", "", "");
        // Three DATA notifies on CORE differ only by payload: ConnectionState goes to
        // notifyConnectivityChanged, CallData to notifyUpdateRemoteCalls, and no payload to
        // notifyAccountUpdated.
        sWISPAService.notify(WISPANamespace.CORE, WISPAAction.DATA, connectionState);
        sWISPAService.notify(WISPANamespace.CORE, WISPAAction.DATA, callData);
        sWISPAService.notify(WISPANamespace.CORE, WISPAAction.DATA);
        // Each verify requires exactly one matching call, so for example the two payload-carrying
        // notifies must not also fire notifyAccountUpdated.
        verify(mCoreHandler).notifyConnectivityChanged(connectionState);
        verify(mCoreHandler).notifyUpdateRemoteCalls(callData);
        verify(mCoreHandler).notifyAccountUpdated();
    }

    /**
     * Update request to be properly passed to application
     */
    @Test
    public void testSendUpdateInfo()
    {
        // This test and the next both use UPDATE_INFO with different payload classes, UpdateInfo
        // and UpdateProgressInformation; the motion is forwarded whole either way.
        WISPAMotion wispaMotion = new WISPAMotion(WISPAMotionType.UPDATE_INFO, 
                new UpdateInfo("", "", UpdateState.UPDATE_OPTIONAL));
        sWISPAService.notify(WISPANamespace.CORE, WISPAAction.MOTION, wispaMotion);
        verify(mCoreHandler).notifyCoreMotion(wispaMotion);
    }

    /**
     * Update progress request to be properly passed to application
     */
    @Test
    public void testSendUpdateProgressInfo()
    {
        WISPAMotion wispaMotion = new WISPAMotion(WISPAMotionType.UPDATE_INFO,
                new UpdateProgressInformation(0, 0, UpdateDownloadState.UPDATE_DOWNLOAD_IN_PROGRESS, UpdateState.UPDATE_OPTIONAL));
        sWISPAService.notify(WISPANamespace.CORE, WISPAAction.MOTION, wispaMotion);
        verify(mCoreHandler).notifyCoreMotion(wispaMotion);
    }

    /**
     * Enable DND through settings
     */
    @Test
    public void testUpdateSettingsDND()
    {
        // The Boolean payload goes straight to notifyUpdateSettings; the paired false test
        // confirms the value is passed through, not fixed or inverted.
        sWISPAService.notify(WISPANamespace.SETTINGS, WISPAAction.UPDATE, true);
        verify(mSettingsHandler).notifyUpdateSettings(true);
    }

    /**
     * Disable DND through settings
     */
    @Test
    public void testUpdateSettingsNODND()
    {
        sWISPAService.notify(WISPANamespace.SETTINGS, WISPAAction.UPDATE, false);
        verify(mSettingsHandler).notifyUpdateSettings(false);
    }

    /**
     * Updating the branding details should be notified to the handler
     */
    @Test
    public void testDataBrandingNoDataPassed()
    {
        // With no payload, the no-argument notifyUpdateServiceProvider overload must be chosen.
        sWISPAService.notify(WISPANamespace.BRANDING, WISPAAction.DATA);
        verify(mBrandingHandler).notifyUpdateServiceProvider();
    }

    /**
     * Updating the branding details, when a boolean is passed to update only
     * the contactlist logo, should be notified to the handler
     */
    @Test
    public void testDataBrandingBooleanDataPassed()
    {
        // A Boolean payload selects the boolean overload instead of the no-argument one.
        sWISPAService.notify(WISPANamespace.BRANDING, WISPAAction.DATA, true);
        verify(mBrandingHandler).notifyUpdateServiceProvider(true);
    }

    /**
     * Updating the branding details, when a legal documents are passed to
     * update such details on client, should be notified to the handler
     */
    @Test
    public void testDataBrandingLegalDocumentsDataPassed()
    {
        // Even an empty list must select the list overload, not the no-argument one used when
        // nothing is passed.
        ArrayList<LegalDocumentType> legalDocumentTypes = new ArrayList<>();
        sWISPAService.notify(WISPANamespace.BRANDING, WISPAAction.DATA, legalDocumentTypes);
        verify(mBrandingHandler).notifyUpdateServiceProvider(legalDocumentTypes);
    }

    /**
     * Perform meetings action when it is notified from client
     */
    @Test
    public void testNotifyMeetingsAction()
    {
        // Meetings motions follow the same pattern as contacts and core: the motion object goes
        // unchanged to notifyMeetingMotion.
        WISPAMotion wispaMotion = new WISPAMotion(WISPAMotionType.FETCH_GRAPH_API_ACCESS_TOKEN);
        sWISPAService.notify(WISPANamespace.MEETINGS, WISPAAction.MOTION, wispaMotion);
        verify(mMeetingsHandler).notifyMeetingMotion(wispaMotion);
    }
}

/*
 * Tests BrandingNamespaceHandler's LIST and GET handlers against a mocked CDAP service and
 * connector. setUp mocks WISPAActivator's getters and ServiceUtils so that any multi-service
 * callback runs at once on the calling thread, then sets a CDAP directory URL before it builds the
 * handler. testList checks that the CDAP providers map comes back as one ServiceProviderList
 * pushed as DATA_LIST, and that the request is acked. testGet saves a provider id and name in
 * configuration, then checks the fetch call and the pushed ServiceProvider with its documents.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.metaswitch.max.wispa.Branding;

import java.util.HashMap;
import java.util.List;

import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.cdap.CDAPService;
import net.java.dalvinix.communicator.service.cdap.ServiceProviderDetails;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.DummyConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

/**
 * GET and LIST of the branding namespace, through the handler.
 */
public class TestBrandingNamespaceHandler
{
    /**
     * Tests stub its providers, its logo and its privacy text.
     */
    private final CDAPService mCDAPService = mock(CDAPService.class);
    /**
     * sendEvent calls on this mock are what the tests verify; getClient for BRANDING returns the
     * client built in setUp.
     */
    private final ElectronAPIConnector mConnector = mock(ElectronAPIConnector.class);
    private final AckRequest mAckSender = mock(AckRequest.class);
    /**
     * Holds the global properties that the tests set and the handler reads.
     */
    private final DummyConfigurationService mConfig = new DummyConfigurationService();
    /**
     * Opened in setUp and closed in tearDown, because Mockito rejects a second static mock of the
     * same class on one thread while the first is still open.
     */
    private MockedStatic<WISPAActivator> mActivator;
    private MockedStatic<ServiceUtils> mServiceUtils;
    private BrandingNamespaceHandler mHandler;

    @BeforeEach
    public void setUp()
    {
        mActivator = mockStatic(WISPAActivator.class);
        mServiceUtils = mockStatic(ServiceUtils.class);
        // The getServices answer calls the third argument's onServicesRegistered right away and
        // returns null.
        mServiceUtils.when(() -> ServiceUtils.getServices(any(), any(), any())).thenAnswer(i ->
        {
            ((ServiceUtils.MultiServiceCallback) i.getArgument(2)).onServicesRegistered();
            return null;
        });
        // Submitted tasks run on the caller's thread, so the handler's work is done when
        // handleList or handleGet returns and can be verified at once.
        mActivator.when(WISPAActivator::getThreadingService).thenReturn(new MockThreadingService());
        mActivator.when(WISPAActivator::getConfigurationService).thenReturn(mConfig);
        mActivator.when(WISPAActivator::getCdapService).thenReturn(mCDAPService);
        mActivator.when(WISPAActivator::getResourceService)
            .thenReturn(new ResourceManagementServiceImpl());
        mActivator.when(WISPAActivator::getCredentialsService)
            .thenReturn(mock(CredentialsStorageService.class));
        SocketIOClient client = mock(SocketIOClient.class);
        // The client reports its channel as open, so any open-channel check on it passes.
        when(client.isChannelOpen()).thenReturn(true);
        when(mConnector.getClient(WISPANamespace.BRANDING)).thenReturn(client);
        // A CDAP build: one with the directory's URL.
        mConfig.global().setProperty("net.java.dalvinix.communicator.plugin.cdap.URL", "directory");
        // Built last, so that the constructor runs with the static mocks and the directory URL
        // already in place.
        mHandler = new BrandingNamespaceHandler(mConnector);
    }

    @AfterEach
    public void tearDown()
    {
        // Both static mocks are closed after each test so that the next setUp can open them again.
        mActivator.close();
        mServiceUtils.close();
    }

    @Test
    public void testList()
    {
        HashMap<String, ServiceProviderDetails> providers = new HashMap<>();
        // One provider, with uid 7, which must come back as the only entry in the pushed list.
        providers.put("Acme", new ServiceProviderDetails("7", "Acme"));
        when(mCDAPService.getServiceProviders()).thenReturn(providers);

        // The payload is empty and the correlator is 1; the client argument is null.
        mHandler.handleList(null, new MultiTypeArgs(List.of(new byte[0], 1)), mAckSender);

        verify(mAckSender).sendAckData();
        // Protobuf messages compare by field values, so this list, built again here, matches the
        // one the handler sends.
        verify(mConnector).sendEvent(WISPANamespace.BRANDING, WISPAAction.DATA_LIST,
            Branding.ServiceProviderList.newBuilder().addServiceProvider(
                Branding.ServiceProvider.newBuilder().setUid("7").setName("Acme")).build());
    }

    @Test
    public void testGet() throws Exception
    {
        // The directory's fetch saves the provider chosen, as the handler expects.
        when(mCDAPService.getBrandingLogo()).thenReturn("");
        // This text is expected later as the content of the second document.
        when(mCDAPService.getAppPrivacyStatementContent()).thenReturn("Privacy");
        // The provider's id and name are put in configuration, where the handler reads them back
        // after the fetch.
        mConfig.global().setProperty(BrandingNamespaceHandler.PROPERTY_SERVICE_PROVIDER_ID, "7");
        mConfig.global().setProperty(BrandingNamespaceHandler.PROPERTY_SERVICE_PROVIDER_NAME, "Acme");
        // The request carries only uid 7, which must reach the fetch call unchanged.
        byte[] request = Branding.ServiceProvider.newBuilder().setUid("7").build().toByteArray();

        mHandler.handleGet(null, new MultiTypeArgs(List.of(request, 1)), mAckSender);

        // The uid from the request is passed to the fetch, with the flag set to true.
        verify(mCDAPService).fetchAndSaveBrandingInfo("7", true);
        // A captor is used because the whole message would be hard to build in full; only the
        // chosen fields are checked.
        ArgumentCaptor<Branding.ServiceProvider> sent =
            ArgumentCaptor.forClass(Branding.ServiceProvider.class);
        verify(mConnector).sendEvent(eq(WISPANamespace.BRANDING), eq(WISPAAction.DATA), sent.capture());
        assertEquals("7", sent.getValue().getUid());
        assertEquals("Acme", sent.getValue().getName());
        // The username must come back as editable.
        assertEquals(true, sent.getValue().getIsUsernameEditable());
        // The app's EULA and the privacy statement; no carrier EULA without its text.
        assertEquals(2, sent.getValue().getDocumentCount());
        // The first document is the app's licence agreement, found by its title.
        assertEquals("End User License Agreement", sent.getValue().getDocument(0).getTitle());
        // The second document carries the privacy text stubbed above.
        assertEquals("Privacy", sent.getValue().getDocument(1).getContent());
    }
}

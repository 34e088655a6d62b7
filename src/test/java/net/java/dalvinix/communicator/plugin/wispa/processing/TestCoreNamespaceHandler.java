/*
 * Tests CoreNamespaceHandler's GET and UPDATE handlers and its removeListeners. setUp fills a
 * ServiceMap with a configuration object, MockThreadingService and mocks. It routes every
 * WISPAActivator getter through that map and stubs ServiceUtils so that each lookup, and each
 * callback, is answered from the map at once. The handler is built after that and the connector's
 * invocations are cleared. Requests go through args, and lastAccount reads the latest Account
 * pushed as DATA.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Core;

import java.util.List;

import net.java.dalvinix.communicator.plugin.branding.BrandingService;
import net.java.dalvinix.communicator.plugin.changepw.ChangePasswordService;
import net.java.dalvinix.communicator.plugin.wispa.PrepareWISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.DummyConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.osgi.framework.BundleContext;

/**
 * The GET and UPDATE paths of the core namespace, with the host's services mocked.
 */
public class TestCoreNamespaceHandler
{
    /**
     * Looked up by class, both by the activator's mocked getters and by the ServiceUtils answers
     * below.
     */
    private final ServiceMap mServices = new ServiceMap();
    private final ElectronAPIConnector mConnector = mock(ElectronAPIConnector.class);
    private final AckRequest mAckSender = mock(AckRequest.class);
    private final ShutdownService mShutdownService = mock(ShutdownService.class);
    private final WISPAService mWISPAService = mock(WISPAService.class);
    private MockedStatic<WISPAActivator> mWISPAActivatorMock;
    private MockedStatic<ServiceUtils> mServiceUtilsMock;
    private CoreNamespaceHandler mHandler;

    @SuppressWarnings({"unchecked", "rawtypes"})
    @BeforeEach
    public void setUp()
    {
        // Each of these is put in the map. The shutdown and WISPA services are kept in fields
        // because the tests verify calls on them.
        for (Object service : new Object[]{new DummyConfigurationService(), mShutdownService, mWISPAService,
            new MockThreadingService(), mock(BrandingService.class), mock(UpdateService.class),
            mock(ChangePasswordService.class), mock(CommPortalService.class),
            mock(ResourceManagementService.class), mock(InsightsService.class), mock(BundleContext.class)})
        {
            mServices.put(service);
        }
        // Every WISPAActivator getter now returns the map's entry for its return type.
        mWISPAActivatorMock = PrepareWISPAActivator.prepareMocks(mServices);
        // Every service is there at once: callbacks run during construction.
        mServiceUtilsMock = Mockito.mockStatic(ServiceUtils.class);
        // The two-argument getService returns the map's entry for the requested class.
        mServiceUtilsMock.when(() -> ServiceUtils.getService(any(), any(Class.class)))
            .thenAnswer(call -> mServices.get(call.getArgument(1)));
        // The callback form hands the map's entry to onServiceRegistered before it returns, so the
        // handler gets the service during construction.
        mServiceUtilsMock.when(() -> ServiceUtils.getService(any(), any(Class.class), any()))
            .thenAnswer(call ->
            {
                ((ServiceUtils.ServiceCallback) call.getArgument(2))
                    .onServiceRegistered(mServices.get(call.getArgument(1)));
                return null;
            });
        // getServices calls onServicesRegistered right away and returns null.
        mServiceUtilsMock.when(() -> ServiceUtils.getServices(any(), any(), any())).thenAnswer(call ->
        {
            ((ServiceUtils.MultiServiceCallback) call.getArgument(2)).onServicesRegistered();
            return null;
        });
        SocketIOClient client = mock(SocketIOClient.class);
        when(client.isChannelOpen()).thenReturn(true);
        // getClient for CORE returns a client whose channel reports as open.
        when(mConnector.getClient(WISPANamespace.CORE)).thenReturn(client);

        mHandler = new CoreNamespaceHandler(mConnector);
        // Calls the constructor makes on the connector are dropped, so each verify counts only the
        // calls the test itself triggers.
        clearInvocations(mConnector);
    }

    @AfterEach
    public void tearDown()
    {
        // This static field is shared across tests; it is reset to null so that whatever one test
        // stored there does not carry over to the next.
        CoreNamespaceHandler.mLogOutThread = null;
        // Both static mocks are closed, so the next setUp can open them again.
        mServiceUtilsMock.close();
        mWISPAActivatorMock.close();
    }

    /**
     * Frames the message as WISPATestClient.request does: byte 4 first, then the message bytes, so
     * a 3-byte message becomes a 4-byte array. The correlator is 1.
     */
    private static MultiTypeArgs args(MessageLite message)
    {
        byte[] data = message.toByteArray();
        byte[] wrapped = new byte[data.length + 1];
        wrapped[0] = 4;
        System.arraycopy(data, 0, wrapped, 1, data.length);
        return new MultiTypeArgs(List.of(wrapped, 1));
    }

    private Core.Account lastAccount()
    {
        ArgumentCaptor<MessageLite> sent = ArgumentCaptor.forClass(MessageLite.class);
        // atLeastOnce allows for several DATA pushes; the captor's getValue returns the last one
        // captured, which is then cast to Account.
        verify(mConnector, atLeastOnce()).sendEvent(eq(WISPANamespace.CORE), eq(WISPAAction.DATA), sent.capture());
        return (Core.Account) sent.getValue();
    }

    @Test
    public void testGetSendsAccountFromConfiguration()
    {
        // The request is an empty Account.
        mHandler.handleGet(null, args(Core.Account.getDefaultInstance()), mAckSender);

        verify(mAckSender).sendAckData();
        Core.Account account = lastAccount();
        // With nothing in configuration, the account comes back logged out and with the terms not
        // yet accepted.
        assertFalse(account.getIsLoggedIn());
        assertEquals(Core.AvailabilityState.TERMS_AND_PRIVACY_NOT_ACCEPTED, account.getAvailabilityState());
    }

    @Test
    public void testUpdateAvailableAcceptsEula()
    {
        // The update says the account is logged in and available to use.
        mHandler.handleUpdate(null, args(Core.Account.newBuilder().setIsLoggedIn(true)
            .setAvailabilityState(Core.AvailabilityState.AVAILABLE_TO_USE).build()), mAckSender);

        verify(mAckSender).sendAckData();
        assertEquals(Core.AvailabilityState.AVAILABLE_TO_USE, lastAccount().getAvailabilityState());
        // The handler must also notify the branding namespace's DATA.
        verify(mWISPAService).notify(WISPANamespace.BRANDING, WISPAAction.DATA);
    }

    @Test
    public void testRemoveListenersRemovesEveryListenerAdded()
    {
        mHandler.removeListeners();

        // removeEventListener must be called exactly once for each of these four actions.
        for (WISPAAction action : List.of(WISPAAction.REGISTER, WISPAAction.ACTION, WISPAAction.GET,
                                          WISPAAction.UPDATE))
        {
            verify(mConnector).removeEventListener(WISPANamespace.CORE, action);
        }
    }

    @Test
    public void testUpdateLoggedOutShutsDownWithLogout()
    {
        mHandler.handleUpdate(null, args(Core.Account.newBuilder().setIsLoggedIn(false).build()), mAckSender);

        // A logged-out update must call beginShutdown with exactly these arguments.
        verify(mShutdownService).beginShutdown(true, false);
    }
}

/*
 * Checks how NamespaceHandler.sendEvent behaves depending on the state of the Electron client
 * connection, using a minimal concrete subclass. Each test stubs the mocked connector's client and
 * channel state through setStubs, sends a dummy action, and then checks one of two outcomes: a
 * WISPAProcessThread reached the mocked threading service, or the action stayed in
 * mQueuedWISPAActions. WISPAActivator is mocked statically before each test so the handler gets
 * the mocked threading and configuration services, and that static mock is closed after each test.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.MessageLite;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * TestNamespaceHandler tests namespace handler functions which can be used by
 * all namespaces.
 *
 */
@ExtendWith(MockitoExtension.class)
public class TestNamespaceHandler
{
   /**
    * Rebuilt in setUp for each test, so the action queue starts empty and the counts of 0 or 1
    * asserted below come from a single sendEvent call.
    */
   private NamespaceHandler mHandler;

   ElectronAPIConnector mConnector;

   @Mock ThreadingService mThreadingService;
   @Mock ConfigurationService mConfigService;
   @Mock ScopedConfigurationService mGlobalConfigService;
   @Mock SocketIOClient mClient;

   private MockedStatic<WISPAActivator> wispaActivatorMockedStatic;

   @BeforeEach
   public void setUp()
   {
      // Set up before the handler is constructed, so any WISPAActivator lookup the handler makes,
      // during construction or later, returns the mocks below.
      wispaActivatorMockedStatic = mockStatic(WISPAActivator.class);
      wispaActivatorMockedStatic.when(WISPAActivator::getThreadingService).thenReturn(mThreadingService);
      wispaActivatorMockedStatic.when(WISPAActivator::getConfigurationService).thenReturn(mConfigService);

      // Lenient because not every test reaches global(), and an unused strict stub would fail that
      // test.
      lenient().when(mConfigService.global()).thenReturn(mGlobalConfigService);

      //Create a Mock Out Connector
      mConnector = mock(ElectronAPIConnector.class);

      mHandler = new MockNamespaceHandler(mConnector);
   }

   @AfterEach
   public void after()
   {
      // Static mocks are bound to the thread, so leaving this one open would make the next test's
      // mockStatic call for WISPAActivator fail.
      wispaActivatorMockedStatic.close();
   }


   private void setStubs(SocketIOClient client, boolean isChannelOpen)
   {
      when(mConnector.getClient(any(WISPANamespace.class))).thenReturn(client);
      // Lenient because with a null client the channel state is never asked for, and an unused
      // strict stub would fail the test.
      lenient().when(mClient.isChannelOpen()).thenReturn(isChannelOpen);
   }

   @Test
   public void testSendEvent()
   {
      setStubs(mClient, true);
      mHandler.sendEvent(WISPAAction.DUMMY_ACTION, null);

      // Check that the WISPAProcessThread was submitted to be sent on the
      // threading service.
      verify(mThreadingService).submit(eq("/core - dummy"), any(WISPAProcessThread.class));
      // Ensure no actions were left in the queue
      Assertions.assertEquals(0, mHandler.mQueuedWISPAActions.size());
   }

   @Test
   public void testSendEventWhenNoClientExists()
   {
      setStubs(null, false);
      mHandler.sendEvent(WISPAAction.DUMMY_ACTION, null);
      // never() shows that nothing with the task name a real send would use was handed to the
      // threading service.
      verify(mThreadingService, never()).submit(eq("/core - dummy"), any(WISPAProcessThread.class));
      // Check that the namespace handler has placed the action on the queue
      // In this testcase we have an action that cannot be sent because the
      // connection isn't made
      Assertions.assertEquals(1, mHandler.mQueuedWISPAActions.size());
   }

   @Test
   public void testSendEventWhenNotConnected()
   {
      setStubs(mClient, false);
      mHandler.sendEvent(WISPAAction.DUMMY_ACTION, null);
      verify(mThreadingService, never()).submit(eq("/core - dummy"), any(WISPAProcessThread.class));
      Assertions.assertEquals(1, mHandler.mQueuedWISPAActions.size());
   }

   private final static class MockNamespaceHandler extends NamespaceHandler
   {
      /**
       * Create a core namespace handler
       *
       * @param connector Connector to electron
       */
      MockNamespaceHandler(AbstractAPIConnector connector)
      {
         super(connector);
      }

      @Override
      protected boolean canRunActions()
      {
         // Always true, so whether an action is sent or queued in these tests turns only on the
         // client and channel state set by setStubs.
         return true;
      }

      @Override
      public WISPANamespace getNamespace()
      {
         return WISPANamespace.CORE;
      }

      @Override
      public void logMessage(
         WISPAAction event,
         MessageLite data
      )
      {
      }
   }
}

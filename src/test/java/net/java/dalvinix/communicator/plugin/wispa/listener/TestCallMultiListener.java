/*
 * Tests that CallMultiListener, built around a mock ActiveCallsNamespaceHandler, turns call,
 * call-change, peer-change and property-change events into handler notifications. Each test stubs
 * only the event getters the listener reads, invokes one callback, and verifies which notification
 * follows. Call-created and call-ended cases also check that the listener is added to or removed
 * from the call and each of its peers. ProtocolProviderActivator.getResourceService is statically
 * mocked in setUp and closed after each test, so the static mock never carries over into the next
 * one.
 */
package net.java.dalvinix.communicator.plugin.wispa.listener;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.java.dalvinix.communicator.plugin.wispa.processing.ActiveCallsNamespaceHandler;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.CallState;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.event.CallChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerChangeEvent;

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
 * Strict stubs make every when() in a test a stub the listener must actually use, so the stubs
 * document exactly what each callback reads.
 */
@ExtendWith(MockitoExtension.class)
public class TestCallMultiListener
{
    private CallMultiListener mListener;

    @Mock ActiveCallsNamespaceHandler mHandler;
    @Mock CallEvent mCallEvent;
    @Mock CallChangeEvent mCallChangeEvent;
    @Mock CallPeerChangeEvent mCallPeerChangeEvent;
    @Mock PropertyChangeEvent mPropertyChangeEvent;
    @Mock Call mCall;
    @Mock CallPeer mPeer;
    @Mock ResourceManagementService resourceManagementService;

    CallConference mCallConference;
    private MockedStatic<ProtocolProviderActivator> protocolProviderActivatorMockedStatic;

    @BeforeEach
    public void setUp() {
      protocolProviderActivatorMockedStatic = Mockito.mockStatic(ProtocolProviderActivator.class);
      protocolProviderActivatorMockedStatic.when(ProtocolProviderActivator::getResourceService).thenReturn(resourceManagementService);
      mCallConference = mock(CallConference.class);
      // A new listener for each test, so listeners attached to mocks in one test do not carry over
      // to the next.
      mListener = new CallMultiListener(mHandler);
    }

    @AfterEach
    public void after() {
      protocolProviderActivatorMockedStatic.close();
    }
    @Test
    public void testIncomingCallReceived() {
        List<CallPeer> peers = new ArrayList<>();
        peers.add(mPeer);
        when(mCallEvent.getSourceCall()).thenReturn(mCall);
        // Two fresh iterators are returned for the first two getCallPeers calls, because one
        // iterator is used up after a single pass; any further call repeats the second, already
        // exhausted iterator.
        when(mCall.getCallPeers()).thenReturn(peers.iterator(), peers.iterator());
        mListener.incomingCallReceived(mCallEvent);
        verify(mHandler).notifyUpdateCall(eq(mCall));
        verify(mCall).addCallChangeListener(eq(mListener));
        verify(mPeer).addCallPeerListener(eq(mListener));
    }

    @Test
    public void testOutgoingCallCreated() {
        List<CallPeer> peers = new ArrayList<>();
        peers.add(mPeer);
        Iterator<CallPeer> peersIt = peers.iterator();
        when(mCallEvent.getSourceCall()).thenReturn(mCall);
        // A single iterator, so the listener walks the peers once here, unlike the incoming case.
        when(mCall.getCallPeers()).thenReturn(peersIt);
        mListener.outgoingCallCreated(mCallEvent);
        verify(mHandler).notifyUpdateCall(eq(mCall));
        verify(mCall).addCallChangeListener(eq(mListener));
        verify(mPeer).addCallPeerListener(eq(mListener));
    }

    @Test
    public void testCallEnded() {
        List<CallPeer> peers = new ArrayList<>();
        peers.add(mPeer);
        Iterator<CallPeer> peersIt = peers.iterator();
        // callEnded is given a conference holding just this call, in an immutable one-element
        // list.
        when(mCallEvent.getCallConference()).thenReturn(mCallConference);
        when(mCallConference.getCalls()).thenReturn(List.of(mCall));
        when(mCallEvent.getSourceCall()).thenReturn(mCall);
        when(mCall.getCallPeers()).thenReturn(peersIt);
        mListener.callEnded(mCallEvent);
        // Ending a call deletes it from the handler and detaches the listener from both the call
        // and its peer.
        verify(mHandler).notifyDeletedCall(eq(mCall));
        verify(mCall).removeCallChangeListener(eq(mListener));
        verify(mPeer).removeCallPeerListener(eq(mListener));
    }

    @Test
    public void testCallStateChanged() {
        // A CALL_IN_PROGRESS transition on the source call must produce an update for that call.
        when(mCallChangeEvent.getNewValue()).thenReturn(CallState.CALL_IN_PROGRESS);
        when(mCallChangeEvent.getSourceCall()).thenReturn(mCall);
        mListener.callStateChanged(mCallChangeEvent);
        verify(mHandler).notifyUpdateCall(eq(mCall));
    }

    @Test
    public void testCallStateChangedForDeletedCall() {
        // getSourceCall is left unstubbed, so it returns null if read. Either way, a CALL_ENDED
        // change must not produce an update, for this call or any other.
        when(mCallChangeEvent.getNewValue()).thenReturn(CallState.CALL_ENDED);
        mListener.callStateChanged(mCallChangeEvent);
        // any() also matches null, so a null call passed to notifyUpdateCall would fail this check
        // as well.
        verify(mHandler, never()).notifyUpdateCall(any());
    }

    @Test
    public void testPeerStateChanged() {
        // The listener reaches the call through the peer's getCall, so the update names the peer's
        // owning call.
        when(mCallPeerChangeEvent.getSourceCallPeer()).thenReturn(mPeer);
        when(mPeer.getCall()).thenReturn(mCall);
        mListener.peerStateChanged(mCallPeerChangeEvent);
        verify(mHandler).notifyUpdateCall(eq(mCall));
    }

    @Test
    public void testMuteStateChange() {
        // A property change named "Mute" with a peer as its source must update the call that peer
        // belongs to.
        when(mPropertyChangeEvent.getPropertyName()).thenReturn("Mute");
        when(mPropertyChangeEvent.getSource()).thenReturn(mPeer);
        when(mPeer.getCall()).thenReturn(mCall);
        mListener.propertyChange(mPropertyChangeEvent);
        verify(mHandler).notifyUpdateCall(eq(mCall));
    }

    @Test
    public void testPeerDisplayNameChanged() {
        when(mCallPeerChangeEvent.getSourceCallPeer()).thenReturn(mPeer);
        when(mPeer.getCall()).thenReturn(mCall);
        mListener.peerDisplayNameChanged(mCallPeerChangeEvent);
        verify(mHandler).notifyUpdateCall(eq(mCall));
    }

    @Test
    public void testPeerAddressChanged() {
        when(mCallPeerChangeEvent.getSourceCallPeer()).thenReturn(mPeer);
        when(mPeer.getCall()).thenReturn(mCall);
        mListener.peerAddressChanged(mCallPeerChangeEvent);
        verify(mHandler).notifyUpdateCall(eq(mCall));
    }

}

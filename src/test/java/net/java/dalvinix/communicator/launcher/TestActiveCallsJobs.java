/*
 * Drives an incoming SIP call through the running program and checks what the active-calls
 * namespace pushes. A socket.io client registers, and the test finds the SIP telephony operation
 * set through the OSGi registry. It then rings, answers and hangs up a call, expecting a DATA push
 * for each of the first two states and a DELETED push at the end. The helper next takes pushes
 * from the client's queue one at a time, so they must arrive in the asserted order.
 */
package net.java.dalvinix.communicator.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.metaswitch.max.wispa.Telephony.ActiveCall;
import com.metaswitch.max.wispa.Telephony.ActiveCallPeer;

import java.util.concurrent.TimeUnit;

import net.java.dalvinix.communicator.impl.protocol.sip.CallSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.OperationSetBasicTelephonySipImpl;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * A call comes in on the SIP account, is answered and hung up; the front end sees each step.
 */
public class TestActiveCallsJobs
{
    @Test
    public void testCallIsPushedAsItStartsChangesAndEnds() throws Exception
    {
        WISPATestClient client = new WISPATestClient(WISPANamespace.ACTIVE_CALLS);
        // The ack is the namespace's register message: REGISTERED followed by the upper-cased
        // namespace name.
        assertArrayEquals(new Object[]{"REGISTERED ACTIVECALLS"},
                          client.request(WISPAAction.REGISTER, new byte[0]));

        // The SIP account the program brought online, as the host's other bundles find it.
        BundleContext context = WISPAActivator.getBundleContext();
        OperationSetBasicTelephonySipImpl telephony = null;
        for (ServiceReference<?> reference :
            context.getServiceReferences(ProtocolProviderService.class.getName(), null))
        {
            ProtocolProviderService provider = (ProtocolProviderService) context.getService(reference);
            // If several SIP providers are registered, the last one found is used. If there are
            // none, telephony stays null and incomingCall throws NullPointerException.
            if ("SIP".equals(provider.getProtocolName()))
            {
                telephony = (OperationSetBasicTelephonySipImpl)
                    provider.getOperationSet(OperationSetBasicTelephony.class);
            }
        }

        CallSipImpl call = telephony.incomingCall("sip:alice@example.com", "Alice");
        ActiveCallPeer alice = ActiveCallPeer.newBuilder()
            .setAddress("sip:alice@example.com").setDisplayName("Alice").build();
        // Protobuf equality compares every field, so the pushed call must carry exactly this id,
        // this state and this single peer, with nothing extra.
        assertEquals(ActiveCall.newBuilder().setId(call.getCallID())
                         .setState("CALL_INITIALIZATION").addPeer(alice).build(),
                     ActiveCall.parseFrom(next(client, WISPAAction.DATA)));

        CallPeer peer = call.getCallPeers().next();
        telephony.answerCallPeer(peer);
        assertEquals(ActiveCall.newBuilder().setId(call.getCallID())
                         .setState("CALL_IN_PROGRESS").addPeer(alice).build(),
                     ActiveCall.parseFrom(next(client, WISPAAction.DATA)));

        telephony.hangupCallPeer(peer);
        // The DELETED push carries only the call id, with no state or peers.
        assertEquals(ActiveCall.newBuilder().setId(call.getCallID()).build(),
                     ActiveCall.parseFrom(next(client, WISPAAction.DELETED)));
        client.close();
    }

    /**
     * @return the data of the next push, which must be of the action
     */
    private static byte[] next(WISPATestClient client, WISPAAction action) throws Exception
    {
        // Waits up to ten seconds. On a timeout poll gives null, and the action check fails before
        // the cast is reached.
        Object[] pushed = client.mPushed.poll(10, TimeUnit.SECONDS);
        assertEquals(action, pushed == null ? null : pushed[0]);
        return (byte[]) pushed[1];
    }
}

/*
 * Drives the started program over the front-end connection the way the front end would. One test
 * opens a WISPATestClient on each namespace in turn and checks the reply to REGISTER. The other
 * registers on the analytics namespace, sends one unparseable action and one real Analytic, and
 * watches the analytics service's logger for the event. A log handler attached to that logger is
 * how the test sees what the service did with the action.
 */
package net.java.dalvinix.communicator.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.metaswitch.max.wispa.Analytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.java.dalvinix.communicator.impl.analytics.AnalyticsServiceImpl;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;

import org.junit.jupiter.api.Test;

/**
 * Starts the program as main does and uses it as the front end would.
 */
public class TestElectronUILauncher
{
    @Test
    public void testEveryNamespaceRegisters() throws Exception
    {
        // Runs over every value of the enum, so a namespace added later is covered without
        // changing the test, and the assertion message names the namespace that failed.
        for (WISPANamespace namespace : WISPANamespace.values())
        {
            WISPATestClient client = new WISPATestClient(namespace);
            assertArrayEquals(new Object[]{namespace.getRegisterMessage()},
                              client.request(WISPAAction.REGISTER, new byte[0]),
                              namespace.toString());
            client.close();
        }
    }

    @Test
    public void testAnalyticsReachTheAnalyticsService() throws Exception
    {
        // A CopyOnWriteArrayList because the handler may add from whichever thread logs while the
        // test thread reads the list.
        List<String> reported = new CopyOnWriteArrayList<>();
        // Held here, so that the logger and its handler are not collected while the test runs.
        Logger analyticsLog = Logger.getLogger(AnalyticsServiceImpl.class.getName());
        analyticsLog.addHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                // Only the message text is kept, not the level or logger, so the check below can
                // compare whole messages exactly.
                reported.add(record.getMessage());
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        });
        WISPATestClient client = new WISPATestClient(WISPANamespace.ANALYTICS);

        assertArrayEquals(new Object[]{"REGISTERED ANALYTICS"},
                          client.request(WISPAAction.REGISTER, new byte[0]));

        // Bytes that don't parse are acked and dropped, and the server goes on.
        assertArrayEquals(new Object[0], client.request(WISPAAction.ACTION, new byte[]{1, 2, 3}));

        // One event type with a single key/value pair; the service is expected to log it as
        // "Analytics event: VIEW_CONTACT_DETAILS [Source, List]".
        byte[] analytic = Analytics.Analytic.newBuilder()
            .setEventType("VIEW_CONTACT_DETAILS")
            .addAdditionalData(Analytics.AdditionalData.newBuilder().setKey("Source").setValue("List"))
            .build().toByteArray();
        assertArrayEquals(new Object[0], client.request(WISPAAction.ACTION, analytic));
        // The ack comes back before the event is handled, so this polls up to 50 times at 100 ms,
        // about five seconds, stopping at the first logged message.
        for (int i = 0; i < 50 && reported.isEmpty(); i++)
        {
            Thread.sleep(100);
        }
        // The list itself is the failure message, so a mismatch shows what was logged instead.
        assertTrue(reported.contains("Analytics event: VIEW_CONTACT_DETAILS [Source, List]"),
                   reported.toString());
        client.close();
    }
}

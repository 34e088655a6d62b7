package net.java.dalvinix.communicator.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.metaswitch.max.wispa.Core;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.java.dalvinix.communicator.impl.analytics.AnalyticsServiceImpl;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.processing.CoreNamespaceHandler;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;

import org.jitsi.service.configuration.ConfigurationService;
import org.junit.jupiter.api.Test;

/**
 * The core namespace's jobs, against the started program, as a new user would try them.
 */
public class TestCoreJobs
{
    /**
     * Keys the program reads and writes; the test sets and checks the same properties.
     */
    private static final String ACTIVE_USER = "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";
    private static final String EULA_ACCEPTED = "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";
    private static final String FORCE_UPDATE = "net.java.dalvinix.communicator.plugin.update.FORCE_UPDATE";
    private static final String TOKEN_CACHE = "net.java.dalvinix.communicator.plugin.provisioning.token_cache";
    /**
     * A prefix: the index and ".name" follow, so the third service's name is under CLOUD_HOSTED +
     * "3.name".
     */
    private static final String CLOUD_HOSTED = "net.java.dalvinix.communicator.impl.gui.main.urlservices.cloudhosted.";

    /**
     * INFO and worse records from the program, as "logger: message".
     */
    private final List<String> mLogged = new CopyOnWriteArrayList<>();

    // Held here, so that the logger and its handler are not collected while the test runs.
    private final Logger mProgramLog = Logger.getLogger("net.java.dalvinix.communicator");

    @Test
    public void testCoreJobs() throws Exception
    {
        mProgramLog.addHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                // Lines read like "INFO
                // net.java.dalvinix.communicator.impl.update.UpdateServiceImpl: Check for
                // updates"; the startsWith checks below rely on this level, logger, colon shape.
                mLogged.add(record.getLevel() + " " + record.getLoggerName() + ": " + record.getMessage());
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
        // FINE: the handler's log of what it sends.
        mProgramLog.setLevel(Level.FINE);
        WISPATestClient client = register();
        ConfigurationService config = WISPAActivator.getConfigurationService();

        // GET: logged out, and the EULA not accepted in the configuration.
        client.request(WISPAAction.GET, new byte[0]);
        // The first Account pushed after the GET, whatever it holds.
        Core.Account account = nextAccount(client, a -> true);
        assertFalse(account.getIsLoggedIn());
        assertEquals(Core.AvailabilityState.TERMS_AND_PRIVACY_NOT_ACCEPTED, account.getAvailabilityState());
        // Checked once, not polled, so the line must already be logged when the Account arrives.
        assertTrue(mLogged.stream().anyMatch(line -> line.contains("Sending core data message with login state: false")));

        // UPDATE to AVAILABLE_TO_USE accepts the EULA; a watched property change is pushed unprompted.
        client.request(WISPAAction.UPDATE, Core.Account.newBuilder().setIsLoggedIn(true)
            .setAvailabilityState(Core.AvailabilityState.AVAILABLE_TO_USE).build().toByteArray());
        // Accounts pushed before the change takes effect are skipped.
        nextAccount(client, a -> a.getAvailabilityState() == Core.AvailabilityState.AVAILABLE_TO_USE);
        assertTrue(config.user().getBoolean(EULA_ACCEPTED, false));
        config.user().setProperty(FORCE_UPDATE, true);
        nextAccount(client, a -> a.getAvailabilityState() == Core.AvailabilityState.FORCE_UPDATE);
        // Set back so the later Accounts aren't held in FORCE_UPDATE.
        config.user().setProperty(FORCE_UPDATE, false);
        // The cloud hosted services are numbered 1 to 5, as the settings namespace watches them:
        // naming the fifth pushes the Account with all five names.
        for (int i = 1; i <= 5; i++)
        {
            config.user().setProperty(CLOUD_HOSTED + i + ".name", "portal" + i);
        }
        // Pushes made after only some of the names are set carry fewer than five and are skipped.
        nextAccount(client, a -> a.getSpConfiguredUrlNameCount() == 5);

        // manual_login hands the login data to the stand-in, which never signs in.
        action(client, Core.CoreAction.newBuilder().setManualLogin(
            Core.ManualLogin.newBuilder().setUsername("alice").setPassword("pw1")));
        // The ACTION ack comes back before the work is done, so its effect is polled.
        waitFor(() -> "alice".equals(PreLoginUtils.getUsername()) && "pw1".equals(PreLoginUtils.getPassword()));
        client.request(WISPAAction.GET, new byte[0]);
        // Asked for afresh rather than waiting for a push the failed sign-in might never cause.
        assertFalse(nextAccount(client, a -> true).getIsLoggedIn());

        // token_cache is stored in the credentials store.
        action(client, Core.CoreAction.newBuilder().setTokenCache("cache1"));
        waitFor(() -> "cache1".equals(WISPAActivator.getCredentialsService().user().loadPassword(TOKEN_CACHE)));

        // Each of these reaches its stand-in, and nothing goes wrong.
        action(client, Core.CoreAction.newBuilder().setCheckForUpdates(
            Core.CheckForUpdates.newBuilder().setIsUserTriggered(true)));
        action(client, Core.CoreAction.newBuilder().setCancelUpdateDownload(true));
        action(client, Core.CoreAction.newBuilder().setViewAbout(true));
        action(client, Core.CoreAction.newBuilder().setViewChangePassword(true));
        action(client, Core.CoreAction.newBuilder().setViewBugReport(true));
        // The host's analytics waits for a rating and notifies the motion: the Account asks for
        // ratings until the user stops it.
        ((AnalyticsServiceImpl) WISPAActivator.getAnalyticsService()).startWaitingForUserRating();
        WISPAActivator.getWISPAService().notify(WISPANamespace.CORE, WISPAAction.MOTION,
                                                new WISPAMotion(WISPAMotionType.RATING));
        nextAccount(client, Core.Account::getAskForRatings);
        action(client, Core.CoreAction.newBuilder().setStopAskingForRatings(Core.StopAskingForRatings.PERMANENTLY));
        nextAccount(client, a -> !a.getAskForRatings());
        // Each entry is a prefix: some name only the logger, so any message from it counts.
        String impl = "INFO net.java.dalvinix.communicator.impl.";
        for (String expected : Set.of(impl + "update.UpdateServiceImpl: Check for updates",
                                      impl + "update.UpdateServiceImpl: Cancel update download",
                                      "INFO net.java.dalvinix.communicator.plugin.branding.AboutWindow",
                                      "INFO net.java.dalvinix.communicator.plugin.changepw.ChangePasswordMenuItem",
                                      impl + "gui.UIServiceImpl",
                                      impl + "analytics.AnalyticsServiceImpl: App rating refused"))
        {
            // Up to about 10 s each; the lines may come in any order.
            waitFor(() -> mLogged.stream().anyMatch(line -> line.startsWith(expected)));
        }
        // Neither the handler nor the tasks running the actions reported an error.
        assertFalse(mLogged.stream().anyMatch(line -> line.startsWith(Level.SEVERE + " " + CoreNamespaceHandler.class.getName())
                                                      || line.contains("Task failed: processCoreAction")),
                    mLogged.toString());

        // shutdown ends the program: nothing serves the front end any more.
        action(client, Core.CoreAction.newBuilder().setShutdown(true));
        waitFor(TestCoreJobs::programEnded);
        client.close();

        // Started again, and signed in as far as the configuration says: a logged-out UPDATE
        // logs out through the configuration, which ends the program too.
        // On another port: the old one may still have connections closing.
        try (ServerSocket socket = new ServerSocket(0))
        {
            System.setProperty(ElectronAPIConnector.HOSTPORT_PROPERTY, String.valueOf(socket.getLocalPort()));
        }
        // Started again in the same JVM, on the port just set.
        ElectronUILauncher.main(new String[0]);
        client = register();
        config = WISPAActivator.getConfigurationService();
        config.global().setProperty(ACTIVE_USER, "alice");
        nextAccount(client, Core.Account::getIsLoggedIn);
        client.request(WISPAAction.UPDATE, Core.Account.newBuilder().setIsLoggedIn(false).build().toByteArray());
        // The lambda needs an effectively final variable, and config was reassigned above.
        ConfigurationService loggedOutConfig = config;
        // getString gives null once the property is removed.
        waitFor(() -> loggedOutConfig.global().getString(ACTIVE_USER) == null);
        waitFor(TestCoreJobs::programEnded);
        client.close();
    }

    /**
     * Registers on the core namespace; the reply must be exactly "REGISTERED CORE".
     */
    private static WISPATestClient register() throws Exception
    {
        WISPATestClient client = new WISPATestClient(WISPANamespace.CORE);
        assertArrayEquals(new Object[]{"REGISTERED CORE"}, client.request(WISPAAction.REGISTER, new byte[0]));
        return client;
    }

    /**
     * An ACTION is acked with an empty reply; what it causes happens afterwards.
     */
    private static void action(WISPATestClient client, Core.CoreAction.Builder action) throws Exception
    {
        assertArrayEquals(new Object[0], client.request(WISPAAction.ACTION, action.build().toByteArray()));
    }

    /**
     * @return the next Account pushed that matches
     */
    private static Core.Account nextAccount(WISPATestClient client, Predicate<Core.Account> matches)
        throws Exception
    {
        // Accounts that don't match are dropped, so a later call never sees them.
        while (true)
        {
            Core.Account account = Core.Account.parseFrom(client.next(WISPAAction.DATA));
            if (matches.test(account))
            {
                return account;
            }
        }
    }

    /**
     * Up to 100 checks 100 ms apart, about 10 s, then one last check that fails the test if the
     * condition still doesn't hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * True only when the connection is refused, so nothing listens on the port; other IO errors
     * count as still running, and a connection that succeeds is closed at once.
     */
    private static boolean programEnded()
    {
        int port = Integer.parseInt(System.getProperty(ElectronAPIConnector.HOSTPORT_PROPERTY));
        try (Socket socket = new Socket("127.0.0.1", port))
        {
            return false;
        }
        catch (ConnectException e)
        {
            return true;
        }
        catch (java.io.IOException e)
        {
            return false;
        }
    }
}

/*
 * Drives the settings namespace through one client against the started program. Registering pushes
 * the settings, configuration written directly then feeds GET, and UPDATE, unprompted pushes on
 * watched property changes, and each ACTION are checked in turn. Every record of the program's
 * logger is kept whole, so waitForLog can match messages exactly and the end can check that
 * nothing was logged at SEVERE. nextSettings skips DATA pushes until one matches, since pushes
 * from earlier changes may still be waiting.
 */
package net.java.dalvinix.communicator.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.metaswitch.max.wispa.SettingsOuterClass;
import com.metaswitch.max.wispa.SettingsOuterClass.Settings;
import com.metaswitch.max.wispa.SettingsOuterClass.SettingsAction;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.notification.SoundNotificationHandler;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.junit.jupiter.api.Test;

/**
 * The settings namespace's jobs, from a socket.io client against the started program.
 */
public class TestSettingsJobs
{
    /**
     * Common start of the property names written and read below.
     */
    private static final String PREFIX = "net.java.dalvinix.communicator.";

    /**
     * Properties under this prefix are watched, so changing them pushes settings without a
     * request.
     */
    private static final String CONTACT_CENTER =
        PREFIX + "impl.gui.main.urlservices.contactcenter.";

    /**
     * Held here, so that the logger and its handler are not collected while the test runs.
     */
    private final Logger mLog = Logger.getLogger("net.java.dalvinix.communicator");

    /**
     * Whole records at every level, unlike the messaging test, so levels can be checked at the
     * end.
     */
    private final List<LogRecord> mLogged = new CopyOnWriteArrayList<>();

    private WISPATestClient mClient;

    /**
     * @return the first Settings pushed that matches
     */
    private Settings nextSettings(Predicate<Settings> match) throws Exception
    {
        // No bound on tries: the loop ends only when a push matches or next throws.
        while (true)
        {
            Settings settings =
                Settings.parseFrom(mClient.next(WISPAAction.DATA));
            if (match.test(settings))
            {
                return settings;
            }
        }
    }

    private void waitForLog(String message) throws InterruptedException
    {
        // Compares the raw message exactly, waiting up to 50 × 100 ms, about 5 seconds.
        for (int i = 0; i < 50 && mLogged.stream().noneMatch(r -> r.getMessage().equals(message)); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(mLogged.stream().anyMatch(r -> r.getMessage().equals(message)), message);
    }

    @Test
    public void testSettingsJobs() throws Exception
    {
        // Attached before the client is created, so records from its requests are kept.
        mLog.addHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                mLogged.add(record);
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
        mClient = new WISPATestClient(WISPANamespace.SETTINGS);

        // Register pushes the settings, before sign-in with no account number.
        assertArrayEquals(new Object[]{"REGISTERED SETTINGS"},
                          mClient.request(WISPAAction.REGISTER, new byte[0]));
        // The first push is taken whatever it holds; before sign-in its account number is empty.
        assertEquals("", nextSettings(s -> true).getGeneral().getAccountNumber());
        // What the host's sign-in leaves in the configuration; GET pushes the settings from it.
        ConfigurationService config = ServiceUtils.getService(
            WISPAActivator.getBundleContext(), ConfigurationService.class);
        // The active user goes into global configuration and the display name into user
        // configuration, and GET must read both.
        config.global().setProperty(PREFIX + "plugin.provisioning.auth.ACTIVE_USER", "01234567");
        config.user().setProperty(PREFIX + "impl.gui.main.presence.GLOBAL_DISPLAY_NAME", "Robin");
        // GET answers with an empty array; the settings come as a push.
        assertArrayEquals(new Object[0], mClient.request(WISPAAction.GET, new byte[0]));
        SettingsOuterClass.GeneralSettings general =
            nextSettings(s -> s.getGeneral().getDisplayName().equals("Robin")).getGeneral();
        assertEquals("Robin", general.getDisplayName());
        assertEquals("01234567", general.getAccountNumber());
        // The locale reported is the JVM default's toString form.
        assertEquals(Locale.getDefault().toString(), general.getJavaLocale());

        // UPDATE mutes the ringing, and stores that the minimise dialog was seen.
        mClient.request(WISPAAction.UPDATE, Settings.newBuilder().setGeneral(
            SettingsOuterClass.GeneralSettings.newBuilder().setRingingSuppressed(true))
            .build().toByteArray());
        // Once the push shows ringing suppressed, the sound handler must also be mute.
        nextSettings(s -> s.getGeneral().getRingingSuppressed());
        NotificationService notifications = ServiceUtils.getService(
            WISPAActivator.getBundleContext(), NotificationService.class);
        // Takes the first handler registered for "SoundAction" and casts it to read isMute.
        SoundNotificationHandler sound =
            (SoundNotificationHandler) notifications.getActionHandlers("SoundAction").iterator().next();
        assertTrue(sound.isMute());
        mClient.request(WISPAAction.UPDATE, Settings.newBuilder().setGeneral(
            SettingsOuterClass.GeneralSettings.newBuilder().setSeenMinimiseDialog(true))
            .build().toByteArray());
        nextSettings(s -> s.getGeneral().getSeenMinimiseDialog());
        // The seen flag is stored in global configuration; the default false makes an absent
        // property fail.
        assertTrue(config.global().getBoolean(PREFIX + "plugin.SEEN_MINIMISE_DIALOG", false));

        // A change of a watched contact centre property pushes the settings unprompted.
        config.user().setProperty(CONTACT_CENTER + "name", "Support");
        config.user().setProperty(CONTACT_CENTER + "enabled", "true");
        nextSettings(s -> s.getContactCenter().getContactCenterName().equals("Support"));

        // Each action reaches its stand-in.
        for (SettingsOuterClass.SettingsTab tab : new SettingsOuterClass.SettingsTab[]{
            SettingsOuterClass.SettingsTab.SETTINGS_TAB_GENERAL,
            SettingsOuterClass.SettingsTab.SETTINGS_TAB_CALLS,
            SettingsOuterClass.SettingsTab.SETTINGS_TAB_CHAT,
            SettingsOuterClass.SettingsTab.SETTINGS_TAB_AUDIO,
            SettingsOuterClass.SettingsTab.SETTINGS_TAB_VIDEO,
            SettingsOuterClass.SettingsTab.SETTINGS_TAB_UC_SERVICES})
        {
            // Each tab request must get an empty reply; the windows are checked afterwards through
            // the log.
            assertArrayEquals(new Object[0], mClient.request(WISPAAction.ACTION,
                SettingsAction.newBuilder().setViewSettings(tab).build().toByteArray()));
        }
        // The window opens at each tab, by its title.
        for (String title : List.of("General", "Calls", "Chat", "Audio", "Video", "UC Services"))
        {
            waitForLog("Settings window visible: true at tab " + title);
        }
        // Signing in to chat enables the chat account.
        AccountID imAccount = AccountUtils.getImAccount();
        // Disabled first, so finding it enabled afterwards shows the action did it.
        imAccount.setEnabled(false);
        mClient.request(WISPAAction.ACTION, SettingsAction.newBuilder().setViewSignInToChat(true)
            .build().toByteArray());
        // Polls for up to 5 seconds, since enabling happens after the reply.
        for (int i = 0; i < 50 && !imAccount.isEnabled(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(imAccount.isEnabled());
        // Each pair is a boolean field name of SettingsAction and the exact log message its action
        // must produce.
        String[][] actions = {
            {"view_change_avatar", "Choose avatar window shown"},
            {"view_call_park_orbits", "Call park window shown"},
            {"view_commportal_account", "Browser page shown: SETTINGS"},
            {"view_commportal_apps", "Browser page shown: APPLICATIONS"},
            {"view_commportal_group", "Browser page shown: GROUPS"},
            {"view_call_manager", "Browser page shown: CALL_MANAGER"},
            {"view_file_sharing_service", "Launch selected FILESHARE_COLLABORATION service"},
            {"view_web_conferencing_service", "Launch selected WEBCONFERENCING service"}};
        for (String[] action : actions)
        {
            SettingsAction.Builder builder = SettingsAction.newBuilder();
            // The field is looked up by name, so each name must match a field of SettingsAction
            // exactly.
            builder.setField(SettingsAction.getDescriptor().findFieldByName(action[0]), true);
            assertArrayEquals(new Object[0],
                              mClient.request(WISPAAction.ACTION, builder.build().toByteArray()));
            waitForLog(action[1]);
        }
        // The message supplier runs only on failure and lists the SEVERE messages.
        assertTrue(mLogged.stream().noneMatch(r -> r.getLevel() == Level.SEVERE),
                   () -> mLogged.stream().filter(r -> r.getLevel() == Level.SEVERE)
                       .map(LogRecord::getMessage).toList().toString());
        // Closed only when every check has passed.
        mClient.close();
    }
}

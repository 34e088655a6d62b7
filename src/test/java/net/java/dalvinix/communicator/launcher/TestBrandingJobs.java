/*
 * Runs the branding namespace end to end against the program started as main, with the CDAP URL
 * property set first. It seeds the directory service with two providers, then checks LIST, GET of
 * a known and an unknown provider, the clear action, and the pushes caused by calls to
 * WISPAService.notify. Error dialogs are caught by a handler on ErrorDialog's logger, and each
 * wait polls in 100 ms steps for up to about five seconds. The steps depend on their order: the
 * notifies after GET of 11 are expected to push provider 11.
 */
package net.java.dalvinix.communicator.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.metaswitch.max.wispa.Branding;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.java.dalvinix.communicator.impl.cdap.CDAPServiceImpl;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.eula.LegalDocumentType;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.processing.BrandingNamespaceHandler;
import net.java.dalvinix.communicator.service.cdap.CDAPService;
import net.java.dalvinix.communicator.service.cdap.ServiceProviderDetails;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.junit.jupiter.api.Test;

/**
 * The branding jobs of a CDAP build, through the program as main starts it, with a socket.io
 * client as the front end.
 */
public class TestBrandingJobs
{
    private WISPATestClient mClient;

    @Test
    public void testProvidersBrandingAndLegalDocuments() throws Exception
    {
        // Copy-on-write because the handler adds to it on whatever thread logs the dialog, while
        // the test thread polls it.
        List<String> dialogs = new CopyOnWriteArrayList<>();
        // Held here, so that the logger and its handler are not collected while the test runs.
        Logger dialogLog = Logger.getLogger(ErrorDialog.class.getName());
        dialogLog.addHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                dialogs.add(record.getMessage());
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
        // Set before the program starts, so start-up already sees the directory URL.
        System.setProperty(ElectronUILauncher.CDAP_URL_PROPERTY, "https://directory.example/cdap");
        WISPATestClient.startProgram();
        // The cast expects the registered CDAPService to be a CDAPServiceImpl, whose
        // addServiceProvider seeds the directory.
        CDAPServiceImpl directory = (CDAPServiceImpl) service(CDAPService.class);
        directory.addServiceProvider(new ServiceProviderDetails("11", "Acme Telecom"));
        directory.addServiceProvider(new ServiceProviderDetails("12", "Beta Net"));
        mClient = new WISPATestClient(WISPANamespace.BRANDING);
        mClient.request(WISPAAction.REGISTER, new byte[0]);

        // LIST: the providers of the directory.
        mClient.request(WISPAAction.LIST, new byte[0]);
        // Collected into a set of uid-plus-name strings, so the check does not depend on list
        // order.
        Set<String> listed = Branding.ServiceProviderList
            .parseFrom(mClient.next(WISPAAction.DATA_LIST)).getServiceProviderList()
            .stream().map(sp -> sp.getUid() + " " + sp.getName()).collect(Collectors.toSet());
        assertEquals(Set.of("11 Acme Telecom", "12 Beta Net"), listed);

        // GET of a provider: its uid, name, EULA and privacy statement.
        Branding.ServiceProvider provider = get("12");
        assertEquals("12", provider.getUid());
        assertEquals("Beta Net", provider.getName());
        assertEquals(List.of("End User License Agreement", "Privacy Statement"),
                     provider.getDocumentList().stream().map(Branding.LegalDocument::getTitle).toList());

        // GET of an unknown provider raises the error dialog and pushes nothing.
        mClient.request(WISPAAction.GET, Branding.ServiceProvider.newBuilder().setUid("99")
            .build().toByteArray());
        // Up to 50 sleeps of 100 ms, about five seconds, stopping as soon as a dialog is logged.
        for (int i = 0; i < 50 && dialogs.isEmpty(); i++)
        {
            Thread.sleep(100);
        }
        assertEquals(List.of("Error dialog: Error: Sign-in failed because of an internal error."), dialogs);
        // A one-second wait that finds nothing pushed shows the unknown GET sent no DATA.
        assertNull(mClient.mPushed.poll(1, TimeUnit.SECONDS));

        // ACTION clear_service_provider clears the stored branding; the next notify pushes it cleared.
        mClient.request(WISPAAction.ACTION, Branding.BrandingAction.newBuilder()
            .setClearServiceProvider(true).build().toByteArray());
        ConfigurationService configuration = service(ConfigurationService.class);
        // The clear is confirmed by polling, for up to about five seconds, until the stored
        // provider id reads null.
        for (int i = 0; i < 50 && configuration.global()
            .getString(BrandingNamespaceHandler.PROPERTY_SERVICE_PROVIDER_ID) != null; i++)
        {
            Thread.sleep(100);
        }
        assertNull(configuration.global().getString(BrandingNamespaceHandler.PROPERTY_SERVICE_PROVIDER_ID));
        WISPAService wispa = service(WISPAService.class);
        wispa.notify(WISPANamespace.BRANDING, WISPAAction.DATA);
        // Protobuf returns the empty string for an unset field, so this checks that the pushed
        // provider has no uid.
        assertEquals("", next().getUid());

        // The host's notifies: the username editable, and the documents updated.
        get("11");
        // A Boolean passed as the data is expected to show up as is_username_editable on the next
        // push.
        wispa.notify(WISPANamespace.BRANDING, WISPAAction.DATA, true);
        provider = next();
        assertEquals("11", provider.getUid());
        assertTrue(provider.getIsUsernameEditable());
        // A list of document types flags only those documents as updated: the EULA, first in the
        // provider's list, is flagged, and the privacy statement, second, is not.
        wispa.notify(WISPANamespace.BRANDING, WISPAAction.DATA, List.of(LegalDocumentType.APP_EULA));
        provider = next();
        assertTrue(provider.getDocument(0).getIsUpdated());
        assertFalse(provider.getDocument(1).getIsUpdated());
        mClient.close();
    }

    private static <T> T service(Class<T> serviceClass)
    {
        // Looks services up in the running program's OSGi registry through WISPAActivator's bundle
        // context.
        return ServiceUtils.getService(WISPAActivator.getBundleContext(), serviceClass);
    }

    private Branding.ServiceProvider get(String uid) throws Exception
    {
        // Sends a GET for the uid, then returns the next DATA push parsed as a provider.
        mClient.request(WISPAAction.GET, Branding.ServiceProvider.newBuilder().setUid(uid)
            .build().toByteArray());
        return next();
    }

    private Branding.ServiceProvider next() throws Exception
    {
        return Branding.ServiceProvider.parseFrom(mClient.next(WISPAAction.DATA));
    }
}

/*
 * Answers LDAP directory searches that arrive over a socket connection. Each request becomes a
 * pattern query against the contact sources, and the reply is a protobuf result. A GET request is
 * acknowledged at once, then parsed in a WISPAProcessThread task and handed to
 * createAndFireLdapSearch, which starts a five-second timeout and queries each qualifying contact
 * source asynchronously. A query's status listener and the timeout task both reply through
 * sendLdapLookupResultToWispa, which maps each contact's details into LdapContact messages, and
 * the listener cancels the timer. Actions depend on a phone number service held in a static field,
 * and canRunActions reports false until the constructor's callback has stored it.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Contacts;
import com.metaswitch.max.wispa.Ldapsearching;
import com.metaswitch.max.wispa.Messaging;
import com.metaswitch.max.wispa.Telephony;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.MessageHelper;
import net.java.dalvinix.communicator.service.contactsource.ContactChangedEvent;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.ContactQuery;
import net.java.dalvinix.communicator.service.contactsource.ContactQueryListener;
import net.java.dalvinix.communicator.service.contactsource.ContactQueryStatusEvent;
import net.java.dalvinix.communicator.service.contactsource.ContactReceivedEvent;
import net.java.dalvinix.communicator.service.contactsource.ContactRemovedEvent;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.ExtendedContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.GenericSourceContact;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

public class LdapSearchingNamespaceHandler extends NamespaceHandler
{
    private static final Logger sLog = Logger.getLogger(LdapSearchingNamespaceHandler.class);

    private static final WISPANamespace NAMESPACE = WISPANamespace.LDAP_SEARCHING;
    /**
     * Delay in milliseconds passed to Timer.schedule, so a search whose queries never change
     * status gets its failure reply five seconds after it starts.
     */
    private static final long LDAP_TIMEOUT = 5000;

    // Services to wait for before handling certain actions
    private static PhoneNumberUtilsService sPhoneNumberUtilsService;

    /**
     * Once the phone number service is registered, the callback stores it in the static field that
     * all instances share and then calls processQueuedActions.
     */
    public LdapSearchingNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector);

        // Wait for all services before starting
        ServiceUtils.getService(WISPAActivator.getBundleContext(),
                                PhoneNumberUtilsService.class,
                                new ServiceUtils.ServiceCallback<PhoneNumberUtilsService>()
        {
            @Override
            public void onServiceRegistered(PhoneNumberUtilsService service)
            {
                sLog.info("Got all services");
                // Assigned before processQueuedActions so that canRunActions already sees a
                // non-null service when the queued actions are handled.
                sPhoneNumberUtilsService = service;
                processQueuedActions();
            }
        });
    }

    /**
     * args holds the wrapped protobuf bytes at index 0 and a correlator at index 1, which is only
     * logged. The ack goes out before any parsing, so the client is acknowledged even when the
     * payload later fails to parse.
     */
    public void handleGet(final SocketIOClient client,
                          final MultiTypeArgs args,
                          final AckRequest ackSender)
    {
        sLog.entry();

        sLog.wispa("Handle get ldap contacts in message, correlator: " + args.get(1));

        ackSender.sendAckData();

        // Parsing and searching happen inside this task; handleGet itself only logs, acks and
        // passes the task on.
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.entry();

            Ldapsearching.LdapSearch search;

            try
            {
                // The payload is unwrapped by MessageHelper before protobuf parsing. On a parse
                // failure the task logs and returns, so no timer is started and no search reply of
                // any kind is sent.
                byte[] data = MessageHelper.unwrapData((byte[]) args.get(0));
                search = Ldapsearching.LdapSearch.parseFrom(data);

                sLog.wispa("Process get ldap search data in message, correlator: " + args.get(1));
            }
            catch (InvalidProtocolBufferException e)
            {
                sLog.error("Error parsing ldap search data");
                return;
            }

            createAndFireLdapSearch(search.getSearchTerm());

            sLog.exit();
        });

        // The task goes to ensureActionRuns under this name instead of being started here
        // directly.
        ensureActionRuns("processLDAPContactGet", processThread);

        sLog.exit();
    }

    /**
     * Only sources that are ExtendedContactSourceService with getType() equal to 1 are queried,
     * and all of them share one timer. Each such query sends its own reply when its status
     * changes. If no source qualifies, nothing cancels the timer, and the timeout sends an empty
     * unsuccessful reply after LDAP_TIMEOUT.
     */
    private void createAndFireLdapSearch(String searchTerm)
    {
        sLog.debug("Creating LDAP search query");

        Pattern pattern = getQueryPatternFromSearchTerm(searchTerm);
        List<ContactSourceService> contactSourceServices = WISPAActivator.getContactSources();

        // Set a timer so that if the LDAP search fails to complete within
        // the interval, we will send back an error response.
        final Timer ldapQueryTimer = new Timer();
        // A new Timer is created for every search, so each timeout task runs on its own timer
        // thread, which either the task itself or a query listener cancels.
        final TimerTask failOnTimeout = new LdapQueryTimeout(searchTerm, ldapQueryTimer);
        ldapQueryTimer.schedule(failOnTimeout, LDAP_TIMEOUT);

        for (ContactSourceService sourceService : contactSourceServices)
        {
            if (sourceService instanceof ExtendedContactSourceService
                    && sourceService.getType() == 1)
            {
                performAsyncLdapQuery((ExtendedContactSourceService) sourceService,
                                      pattern, ldapQueryTimer,
                                      searchTerm);
            }
        }
    }

    /**
     * Craft a regex search pattern to find searchTerm.
     */
    private Pattern getQueryPatternFromSearchTerm(String searchTerm)
    {
        // Matching is case insensitive so that results are found irrespective of case.
        // Apostrophes and diacritics are removed so that results are found even if the
        // search terms do not have diacritics and the contact names do have them.
        searchTerm = Normalizer.normalize(searchTerm, Normalizer.Form.NFD)
                               .replaceAll("'|\\p{InCombiningDiacriticalMarks}+", "");
        // Normalization and stripping happen before quoting, so for example "Zoë O'Neil" becomes
        // the literal "Zoe ONeil". Pattern.quote makes characters such as '.' or '*' match only
        // themselves. The flags are distinct bits, so adding them equals OR-ing them, and
        // UNICODE_CASE extends case-insensitive matching to non-ASCII letters.
        return Pattern.compile(Pattern.quote(searchTerm), Pattern.CASE_INSENSITIVE
                                                            + Pattern.MULTILINE
                                                            + Pattern.UNICODE_CASE);
    }

    /**
     * Starts the source's query for the pattern and attaches a listener. Results are read from the
     * query as a whole when its status changes, not contact by contact.
     */
    private void performAsyncLdapQuery(ExtendedContactSourceService sourceService,
                                       Pattern pattern,
                                       Timer ldapQueryTimer,
                                       String searchTerm)
    {
        sLog.debug("Performing LDAP search query");

        ContactQuery search = sourceService.queryContactSource(pattern);

        search.addContactQueryListener(new ContactQueryListener()
        {
            @Override
            public void queryStatusChanged(ContactQueryStatusEvent event)
            {
                sLog.debug("Contact look up complete");
                // Cancelling discards the pending timeout, so it cannot add a failed reply for
                // this search. When several sources were queried, the first status change cancels
                // the timeout for all of them.
                ldapQueryTimer.cancel();
                ContactQuery query = event.getQuerySource();
                // The listener removes itself so that a later status change on the same query
                // sends no further reply. Any status other than QUERY_ERROR is reported as
                // success, together with whatever results the query holds.
                query.removeContactQueryListener(this);
                // Status 2 means the query failed
                sendLdapLookupResultToWispa(searchTerm, query.getQueryResults(),
                                            query.getStatus() != ContactQuery.QUERY_ERROR);
            }

            // We don't handle the following
            public void contactReceived(ContactReceivedEvent event)
            {
            }

            public void contactRemoved(ContactRemovedEvent event)
            {
            }

            public void contactChanged(ContactChangedEvent event)
            {
            }
        });
    }

    /**
     * Timeout task for one search. It keeps the search term so the failure reply can echo it, and
     * keeps the timer so it can stop that timer after firing.
     */
    private class LdapQueryTimeout extends TimerTask
    {
        private final String mSearchTerm;

        private final Timer mTimer;

        LdapQueryTimeout(String searchTerm, Timer timer)
        {
            mSearchTerm = searchTerm;
            mTimer = timer;
        }

        @Override
        public void run()
        {
            sLog.warn("LDAP search timed out, sending error response");
            // The reply carries no contacts and success set to false, which logMessage reports in
            // its error flag.
            sendLdapLookupResultToWispa(mSearchTerm, new ArrayList<SourceContact>(), false);
            // Ends the timer's thread, which nothing else cancels on this path.
            mTimer.cancel();
        }
    }

    /**
     * Builds one LdapSearch reply that echoes the search term and success flag, with one
     * LdapContact for each GenericSourceContact in the results. Other contact types are skipped,
     * so an empty or fully skipped list still sends a reply with zero results. Identity, phones
     * and emails are always set; IM and postal are set only when their helpers return non-null.
     */
    private void sendLdapLookupResultToWispa(String searchTerm,
                                             List<SourceContact> searchResult,
                                             boolean wasSearchSuccessful)
    {
        sLog.debug("Creating LDAP search WISPA response");

        Ldapsearching.LdapSearch.Builder searchBuilder = Ldapsearching.LdapSearch.newBuilder();
        searchBuilder.setSearchTerm(searchTerm);
        searchBuilder.setSuccess(wasSearchSuccessful);

        SourceContact contact;
        GenericSourceContact ldapSourceContact;

        for (Iterator<SourceContact> i = searchResult.iterator(); i.hasNext(); )
        {
            contact = i.next();
            if (contact instanceof GenericSourceContact)
            {
                ldapSourceContact = (GenericSourceContact) contact;
            }
            else
            {
                continue;
            }

            Ldapsearching.LdapContact.Builder ldapContact =
                    Ldapsearching.LdapContact.newBuilder().setIdentity(getIdentity(
                                                                             ldapSourceContact))
                                             .addAllPhone(getPhoneNumbers(
                                                                             ldapSourceContact))
                                             .addAllEmail(getEmailAddresses(
                                                                             ldapSourceContact));

            Messaging.ChatAddress imAddress = getIm(ldapSourceContact);
            if (imAddress != null)
            {
                ldapContact.setIm(imAddress);
            }

            Contacts.PostalAddress postalAddress = getPostalAddress(ldapSourceContact);
            if (postalAddress != null)
            {
                ldapContact.addPostal(postalAddress);
            }

            searchBuilder.addResult(ldapContact.build());
        }

        // Sent as a DATA action, the only action logMessage recognises.
        sendEvent(WISPAAction.DATA, searchBuilder.build());
    }

    /**
     * Copies five entries of the contact's ExtraDetails map into an Identity, and a missing key
     * leaves that field unset. The map is used without a null check, so each contact reaching here
     * must carry ExtraDetails data.
     */
    private Contacts.Identity getIdentity(GenericSourceContact contact)
    {
        Contacts.Identity.Builder identity = Contacts.Identity.newBuilder();

        Map<String, String> extraDetails =
                (Map<String, String>) contact.getData("ExtraDetails");

        String firstName = extraDetails.get("firstName");
        if (firstName != null)
        {
            identity.setFirstName(firstName);
        }

        String lastName = extraDetails.get("lastName");
        if (lastName != null)
        {
            identity.setLastName(lastName);
        }

        String nickname = extraDetails.get("nickname");
        if (nickname != null)
        {
            identity.setNickname(nickname);
        }

        // The map's "title" entry fills the protobuf job title field.
        String title = extraDetails.get("title");
        if (title != null)
        {
            identity.setJobTitle(title);
        }

        // The map key is spelled "organization" while the setter is setOrganisation, so the two
        // names have to be kept paired by hand.
        String organisation = extraDetails.get("organization");
        if (organisation != null)
        {
            identity.setOrganisation(organisation);
        }

        return identity.build();
    }

    /**
     * Returns null when the contact has no instant messaging detail, so the caller leaves the im
     * field unset. When there are several, only the first in the list is sent.
     */
    private static Messaging.ChatAddress getIm(GenericSourceContact contact)
    {
        List<ContactDetail> imDetails = contact.getContactDetails(ContactDetail.Category
                                                                                .InstantMessaging);

        if (imDetails.isEmpty())
        {
            return null;
        }

        Messaging.ChatAddress.Builder address = Messaging.ChatAddress.newBuilder();

        ContactDetail imDetail = imDetails.get(0);
        address.setValue(imDetail.getDetail());

        return address.build();
    }

    /**
     * Each phone detail is reformatted through the static phone number service and typed by the
     * first matching subcategory, checked in the order Work, Mobile, Home. For example, a detail
     * tagged both Mobile and Home becomes MOBILE_NUMBER, and one with none of those tags becomes
     * OTHER_NUMBER. Output order follows the contact's detail list, and an empty list gives an
     * empty result.
     */
    private static List<Telephony.PhoneNumber> getPhoneNumbers(GenericSourceContact contact)
    {
        List<Telephony.PhoneNumber> numbers = new ArrayList<>();

        for (ContactDetail numberDetail : contact.getContactDetails(ContactDetail.Category.Phone))
        {
            String phoneNumber = numberDetail.getDetail();
            phoneNumber = sPhoneNumberUtilsService.formatNumberToLocalOrE164(phoneNumber);

            Telephony.PhoneNumberType phoneNumberType;

            if (numberDetail.containsSubCategory(ContactDetail.SubCategory.Work))
            {
                phoneNumberType = Telephony.PhoneNumberType.WORK_NUMBER;
            }
            else if (numberDetail.containsSubCategory(ContactDetail.SubCategory.Mobile))
            {
                phoneNumberType = Telephony.PhoneNumberType.MOBILE_NUMBER;
            }
            else if (numberDetail.containsSubCategory(ContactDetail.SubCategory.Home))
            {
                phoneNumberType = Telephony.PhoneNumberType.HOME_NUMBER;
            }
            else
            {
                phoneNumberType = Telephony.PhoneNumberType.OTHER_NUMBER;
            }

            numbers.add(Telephony.PhoneNumber.newBuilder()
                                              .setValue(phoneNumber)
                                              .setType(phoneNumberType)
                                              .build());
        }

        return numbers;
    }

    /**
     * Builds at most one WORK_ADDRESS, from the ExtraDetails "location" entry. With no location
     * the builder has zero lines, and null is returned so the caller adds no postal entry.
     */
    private static Contacts.PostalAddress getPostalAddress(GenericSourceContact contact)
    {
        Map<String, String> extraDetails =
                (Map<String, String>) contact.getData("ExtraDetails");

        String location = extraDetails.get("location");

        Contacts.PostalAddress.Builder workAddress =
                Contacts.PostalAddress.newBuilder().setType(Contacts.PostalAddressType.WORK_ADDRESS);

        if (location != null)
        {
            workAddress.addLine(location);
        }

        // If postal address object contains any address information, return
        // otherwise return null
        if (workAddress.getLineCount() != 0)
        {
            return workAddress.build();
        }
        else
        {
            return null;
        }
    }

    /**
     * Null entries in the email detail list are skipped, and the rest keep their order with one
     * EmailAddress each.
     */
    private static List<Contacts.EmailAddress> getEmailAddresses(GenericSourceContact contact)
    {
        List<Contacts.EmailAddress> emailAddresses = new ArrayList<>();

        for (ContactDetail email : contact.getContactDetails(ContactDetail.Category.Email))
        {
            if (email != null)
            {
                emailAddresses.add(Contacts.EmailAddress.newBuilder()
                                                         .setAddress(email.getDetail())
                                                         .build());
            }
        }

        return emailAddresses;
    }

    /**
     * Calls the base class first, then routes GET actions in this namespace to handleGet;
     * removeListeners undoes exactly this registration.
     */
    @Override
    public void addWispaEventListeners()
    {
        super.addWispaEventListeners();
        mConnector.addEventListener(NAMESPACE, WISPAAction.GET, this::handleGet);
        sLog.debug("Event listeners added");
    }

    @Override
    public void removeListeners()
    {
        super.removeListeners();
        mConnector.removeEventListener(NAMESPACE, WISPAAction.GET);
        sLog.debug("Event listeners removed");
    }

    /**
     * DATA is the only action this handler sends, so any other action is logged as an error. The
     * logged error flag is the negation of the reply's success field.
     */
    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
        switch (event)
        {
        case DATA:
            Ldapsearching.LdapSearch search = (Ldapsearching.LdapSearch) data;
            sLog.wispa("Sending LDAP search result, count: " + search.getResultCount()
                    + ", error? " + !search.getSuccess());
            break;
        default:
            sLog.error("Unknown ldap search wispa action: " + event);
        }
    }

    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    /**
     * Returns false until the constructor's callback has stored the phone number service, which
     * getPhoneNumbers uses for every number.
     */
    @Override
    protected boolean canRunActions()
    {
        return sPhoneNumberUtilsService != null;
    }
}

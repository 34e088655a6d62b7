/*
 * Searches the directory through the LDAP_SEARCHING namespace, first with no contact source
 * registered by the test, then with one it registers. A GET carrying an LdapSearch is acked with
 * an empty reply, and the result arrives later as a DATA push. With no directory that push reports
 * failure, about five seconds after the request. The test then registers Directory, an
 * ExtendedContactSourceService over three made-up entries built by contact(). It checks that a
 * search is answered with the matching entries mapped to LdapContact messages. contact() keeps
 * names, title and location in an "ExtraDetails" map; Directory matches on that map and the
 * expected result draws fields from it.
 */
package net.java.dalvinix.communicator.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.metaswitch.max.wispa.Contacts;
import com.metaswitch.max.wispa.Ldapsearching.LdapContact;
import com.metaswitch.max.wispa.Ldapsearching.LdapSearch;
import com.metaswitch.max.wispa.Messaging;
import com.metaswitch.max.wispa.Telephony;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.ContactQuery;
import net.java.dalvinix.communicator.service.contactsource.ContactQueryListener;
import net.java.dalvinix.communicator.service.contactsource.ContactQueryStatusEvent;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.ExtendedContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.GenericSourceContact;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;

import org.junit.jupiter.api.Test;

/**
 * Searches the directory from the front end, first with no directory, then with one the host
 * registers.
 */
public class TestLdapSearchingJobs
{
    @Test
    public void testSearchTheDirectory() throws Exception
    {
        WISPATestClient client = new WISPATestClient(WISPANamespace.LDAP_SEARCHING);
        assertArrayEquals(new Object[]{"REGISTERED LDAPSEARCHING"},
                          client.request(WISPAAction.REGISTER, new byte[0]));

        // Bytes that don't parse are acked, and nothing comes of them.
        assertArrayEquals(new Object[0], client.request(WISPAAction.GET, new byte[]{1, 2, 3}));

        // No directory: the search fails when it times out, and that is the first push.
        long start = System.currentTimeMillis();
        // Acked at once with no payload; the search result comes back only as a push.
        assertArrayEquals(new Object[0], client.request(WISPAAction.GET, search("smi")));
        // Polls the client's queue of pushes directly, with a 10 s limit, rather than using next,
        // so the elapsed time can be measured; each push is an array of the action then the bytes.
        Object[] pushed = client.mPushed.poll(10, TimeUnit.SECONDS);
        // The failure only arrives at the search's timeout, about five seconds after the request;
        // 4900 ms leaves a little slack for timing.
        assertTrue(System.currentTimeMillis() - start >= 4900);
        assertEquals(WISPAAction.DATA, pushed[0]);
        // The failure echoes the search term with success false and no results.
        assertEquals(LdapSearch.newBuilder().setSearchTerm("smi").setSuccess(false).build(),
                     LdapSearch.parseFrom((byte[]) pushed[1]));

        // The host's directory comes online and answers the query.
        List<SourceContact> directory = List.of(
            contact("Anna", "Smith", "+44 20 7946 0018", "07700 900123", "anna@example.com", "London"),
            contact("Bob", "Smith", "020 7946 0019", null, null, null),
            contact("Carl", "Jones", "020 7946 0020", null, "carl@example.com", "Leeds"));
        // Registered with no service properties; from here on the host sees this source.
        WISPAActivator.getBundleContext().registerService(
            ContactSourceService.class.getName(), new Directory(directory), null);

        // Upper-case "SMI" still yields both Smiths in the expected result, so the pattern the
        // host passes to queryContactSource must match regardless of case; "Carl Jones" contains
        // no "smi" either way.
        assertArrayEquals(new Object[0], client.request(WISPAAction.GET, search("SMI")));
        // The expected mapping is as follows. A Work phone becomes WORK_NUMBER and a Mobile phone
        // becomes MOBILE_NUMBER. The instant messaging detail becomes im. title and organization
        // from ExtraDetails become jobTitle and organisation. location becomes a WORK_ADDRESS
        // postal line. Bob passes nulls for mobile, email and location, so his result has none of
        // those.
        LdapSearch expected = LdapSearch.newBuilder().setSearchTerm("SMI").setSuccess(true)
            .addResult(LdapContact.newBuilder()
                .setIdentity(Contacts.Identity.newBuilder().setFirstName("Anna").setLastName("Smith")
                    .setJobTitle("Engineer").setOrganisation("Example Ltd"))
                .addPhone(phone("+44 20 7946 0018", Telephony.PhoneNumberType.WORK_NUMBER))
                .addPhone(phone("07700 900123", Telephony.PhoneNumberType.MOBILE_NUMBER))
                .addEmail(Contacts.EmailAddress.newBuilder().setAddress("anna@example.com"))
                .setIm(Messaging.ChatAddress.newBuilder().setValue("Anna@im.example.com"))
                .addPostal(Contacts.PostalAddress.newBuilder().addLine("London")
                    .setType(Contacts.PostalAddressType.WORK_ADDRESS)))
            .addResult(LdapContact.newBuilder()
                .setIdentity(Contacts.Identity.newBuilder().setFirstName("Bob").setLastName("Smith")
                    .setJobTitle("Engineer").setOrganisation("Example Ltd"))
                .addPhone(phone("020 7946 0019", Telephony.PhoneNumberType.WORK_NUMBER))
                .setIm(Messaging.ChatAddress.newBuilder().setValue("Bob@im.example.com")))
            .build();
        // Read with next this time, since no timing is checked.
        assertEquals(expected, LdapSearch.parseFrom(client.next(WISPAAction.DATA)));
        client.close();
    }

    private static byte[] search(String term)
    {
        return LdapSearch.newBuilder().setSearchTerm(term).build().toByteArray();
    }

    private static Telephony.PhoneNumber phone(String value, Telephony.PhoneNumberType type)
    {
        return Telephony.PhoneNumber.newBuilder().setValue(value).setType(type).build();
    }

    /**
     * A directory entry as the host's LDAP source gives it; a null leaves the detail out.
     */
    private static SourceContact contact(String first, String last, String work, String mobile,
                                         String email, String location)
    {
        List<ContactDetail> details = new ArrayList<>();
        // The work phone goes in every entry; mobile and email are added only when not null.
        details.add(new ContactDetail(work, ContactDetail.Category.Phone,
                                      new ContactDetail.SubCategory[]{ContactDetail.SubCategory.Work}));
        if (mobile != null)
        {
            details.add(new ContactDetail(mobile, ContactDetail.Category.Phone,
                                          new ContactDetail.SubCategory[]{ContactDetail.SubCategory.Mobile}));
        }
        if (email != null)
        {
            details.add(new ContactDetail(email, ContactDetail.Category.Email));
        }
        // Each entry gets an IM address made from the first name, which the expected result shows
        // as its im value.
        details.add(new ContactDetail(first + "@im.example.com", ContactDetail.Category.InstantMessaging));
        // The display name is "first last"; the first argument is passed as null.
        GenericSourceContact contact = new GenericSourceContact(null, first + " " + last, details);
        // Copied into a HashMap because Map.of gives an unmodifiable map and location may still be
        // put in.
        Map<String, String> extra = new java.util.HashMap<>(Map.of(
            "firstName", first, "lastName", last, "title", "Engineer", "organization", "Example Ltd"));
        if (location != null)
        {
            extra.put("location", location);
        }
        // Directory reads this map under the same "ExtraDetails" key to match names.
        contact.setData("ExtraDetails", extra);
        return contact;
    }

    /**
     * A directory source of type 1 answering each query, on its own thread, from its entries
     * whose names match.
     */
    private static class Directory implements ExtendedContactSourceService
    {
        /**
         * The entries every query is answered from; held as given.
         */
        private final List<SourceContact> mEntries;

        Directory(List<SourceContact> entries)
        {
            mEntries = entries;
        }

        @Override
        public int getType()
        {
            return 1;
        }

        @Override
        public ContactQuery queryContactSource(Pattern pattern)
        {
            // Results are worked out as soon as the query is made, before any listener is added,
            // so getQueryResults can return them at once.
            List<SourceContact> results = new ArrayList<>();
            for (SourceContact entry : mEntries)
            {
                Map<?, ?> extra = (Map<?, ?>) entry.getData("ExtraDetails");
                // Matches against "first last" from the extra details, with find, so the pattern
                // can hit anywhere in the name, for example "smi" inside "Anna Smith".
                if (pattern.matcher(extra.get("firstName") + " " + extra.get("lastName")).find())
                {
                    results.add(entry);
                }
            }
            return new ContactQuery()
            {
                @Override
                public int getStatus()
                {
                    // Every query reports completed from the start, since its results are already
                    // known.
                    return QUERY_COMPLETED;
                }

                @Override
                public List<SourceContact> getQueryResults()
                {
                    return results;
                }

                @Override
                public void addContactQueryListener(ContactQueryListener listener)
                {
                    ContactQuery query = this;
                    // Fires the completed event from a new thread for each listener added, rather
                    // than calling back on the caller's thread.
                    new Thread(() -> listener.queryStatusChanged(
                        new ContactQueryStatusEvent(query, QUERY_COMPLETED))).start();
                }

                // Listeners are never kept, so there is nothing to remove.
                @Override
                public void removeContactQueryListener(ContactQueryListener listener)
                {
                }
            };
        }
    }
}

/*
 * Checks the contacts namespace against the running program, using a socket.io client and the
 * host's MetaContactListService. Two contacts are added through the viewAddContact action, and
 * their uids are taken from the pushes. Then LIST, GET by uid, by phone number and by unknown uid,
 * UPDATE of the favourite and notify-when-available flags, three other actions, and DELETE are run
 * in that order. The service is consulted to confirm each change. Every read goes through
 * nextPushed, which skips pushes that are neither DATA nor DATA_LIST, so unrelated pushes may
 * arrive in between.
 */
package net.java.dalvinix.communicator.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.metaswitch.max.wispa.Contacts;
import com.metaswitch.max.wispa.Messaging;
import com.metaswitch.max.wispa.Telephony;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.NotifyWhenAvailableService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.junit.jupiter.api.Test;

/**
 * The contacts jobs, through the program as main starts it, with a socket.io client as the front
 * end.
 */
public class TestContactsJobs
{
    private WISPATestClient mClient;

    @Test
    public void testContactJobs() throws Exception
    {
        mClient = new WISPATestClient(WISPANamespace.CONTACTS);
        mClient.request(WISPAAction.REGISTER, new byte[0]);
        MetaContactListService contactList = ServiceUtils.getService(
            WISPAActivator.getBundleContext(), MetaContactListService.class);

        // ACTION viewAddContact saves the contact; a push carries it with its uid.
        String ann = add(contact("Ann", "Lee", "01234 567890", "07700 900123", "ann@example.com")
                             .build());
        String bob = add(contact("Bob", "Ray", "0201", "0202", "bob@example.com")
                             .setIm(Messaging.ChatAddress.newBuilder().setValue("bob@im.example"))
                             .build());
        // An empty uid would mean the push carried none, and distinct uids show that the two adds
        // made two contacts.
        assertFalse(ann.isEmpty());
        assertFalse(ann.equals(bob));

        // LIST gives both.
        mClient.request(WISPAAction.LIST, new byte[0]);
        // Lists pushed before both contacts were present are skipped.
        nextList(l -> has(l, ann) && has(l, bob));

        // GET by uid gives its fields; by one of its numbers, the contact; by an unknown uid, DELETED.
        get(Contacts.Contact.newBuilder().setUid(ann));
        Contacts.Contact got = nextContact(c -> c.getUid().equals(ann));
        assertEquals("Ann", got.getIdentity().getFirstName());
        assertEquals("Lee", got.getIdentity().getLastName());
        // The first number given is pushed as WORK_NUMBER and the second as HOME_NUMBER, in the
        // order they were added.
        assertEquals(Telephony.PhoneNumberType.WORK_NUMBER, got.getPhone(0).getType());
        assertEquals("01234 567890", got.getPhone(0).getValue());
        assertEquals(Telephony.PhoneNumberType.HOME_NUMBER, got.getPhone(1).getType());
        assertEquals("07700 900123", got.getPhone(1).getValue());
        assertEquals("ann@example.com", got.getEmail(0).getAddress());
        get(Contacts.Contact.newBuilder().addPhone(
            Telephony.PhoneNumber.newBuilder().setValue("0202")));
        // The GET above carried no uid, only the number 0202, and the contact that holds that
        // number is pushed.
        nextContact(c -> c.getUid().equals(bob));
        get(Contacts.Contact.newBuilder().setUid("no-such-uid"));
        // An unknown uid comes back as a DELETED push echoing that uid, not as an error.
        assertEquals("no-such-uid", Contacts.Contact.parseFrom(
            mClient.next(WISPAAction.DELETED)).getUid());

        // UPDATE is_favourite, then notify_when_available: the pushed contact shows each.
        mClient.request(WISPAAction.UPDATE, Contacts.Contact.newBuilder()
            .setUid(ann).setIsFavourite(true).build().toByteArray());
        nextContact(c -> c.getUid().equals(ann) && c.getIsFavourite());
        // The flag is also checked in the list service, not only in the push.
        assertTrue(contactList.findMetaContactByMetaUID(ann).isFavourite());
        mClient.request(WISPAAction.UPDATE, Contacts.Contact.newBuilder()
            .setUid(bob).setNotifyWhenAvailable(true).build().toByteArray());
        nextContact(c -> c.getUid().equals(bob) && c.getNotifyWhenAvailable());
        MetaContact bobContact = contactList.findMetaContactByMetaUID(bob);
        // Watching is checked on the meta contact's IM contact. The second contact was given an IM
        // address when it was added, and the first was not.
        assertTrue(ServiceUtils.getService(WISPAActivator.getBundleContext(),
            NotifyWhenAvailableService.class).isContactBeingWatched(bobContact.getIMContact()));

        // ACTIONs viewEditContact, typingIndicator and viewCrmForContact run to their stand-ins.
        action(Contacts.ContactsAction.newBuilder().setViewEditContact(
            Contacts.ManageWithOptionsAction.newBuilder().setContact(
                Contacts.Contact.newBuilder().setUid(bob))));
        // No push is awaited after these actions; any they cause are skipped by the later reads.
        action(Contacts.ContactsAction.newBuilder().setTypingIndicator(
            Contacts.TypingIndicator.newBuilder().setIsTyping(true).setRecipientUid(bob)));
        action(Contacts.ContactsAction.newBuilder().setViewCrmForContact(
            Contacts.ContactCrmAction.newBuilder().setName("Bob Ray").setNumber("0201")));

        // DELETE by uid gives DELETED, and LIST no longer holds it.
        mClient.request(WISPAAction.DELETE, Contacts.Contact.newBuilder()
            .setUid(ann).build().toByteArray());
        assertEquals(ann, Contacts.Contact.parseFrom(
            mClient.next(WISPAAction.DELETED)).getUid());
        // A null from the service confirms the contact is gone from the host, not only from the
        // front end.
        assertNull(contactList.findMetaContactByMetaUID(ann));
        mClient.request(WISPAAction.LIST, new byte[0]);
        nextList(l -> !has(l, ann) && has(l, bob));
        mClient.close();
    }

    private static Contacts.Contact.Builder contact(String first, String last, String phone1,
                                                    String phone2, String email)
    {
        // Two phone numbers and one email. The builder is returned unbuilt so that a caller can
        // add an IM address first.
        return Contacts.Contact.newBuilder()
            .setIdentity(Contacts.Identity.newBuilder().setFirstName(first).setLastName(last))
            .addPhone(Telephony.PhoneNumber.newBuilder().setValue(phone1))
            .addPhone(Telephony.PhoneNumber.newBuilder().setValue(phone2))
            .addEmail(Contacts.EmailAddress.newBuilder().setAddress(email));
    }

    /**
     * @return the uid of the contact saved through the add-contact window
     */
    private String add(Contacts.Contact contact) throws Exception
    {
        action(Contacts.ContactsAction.newBuilder().setViewAddContact(
            Contacts.ManageWithOptionsAction.newBuilder().setContact(contact)));
        String first = contact.getIdentity().getFirstName();
        // Matching on first name is enough because the contacts added here have different first
        // names. The uid comes from the push, since the request carried none.
        return nextContact(c -> c.getIdentity().getFirstName().equals(first)).getUid();
    }

    private void action(Contacts.ContactsAction.Builder action) throws Exception
    {
        mClient.request(WISPAAction.ACTION, action.build().toByteArray());
    }

    private void get(Contacts.Contact.Builder contact) throws Exception
    {
        mClient.request(WISPAAction.GET, contact.build().toByteArray());
    }

    private static boolean has(List<Contacts.Contact> list, String uid)
    {
        // Compares by uid only, so a contact whose other fields changed still counts.
        return list.stream().anyMatch(c -> c.getUid().equals(uid));
    }

    /**
     * @return the next contact pushed, alone as DATA or in a DATA_LIST, that matches
     */
    private Contacts.Contact nextContact(Predicate<Contacts.Contact> matches) throws Exception
    {
        // There is no limit on rounds; the loop ends on a match or when nextPushed throws after 15
        // seconds without a push.
        while (true)
        {
            for (Contacts.Contact contact : nextPushed())
            {
                if (matches.test(contact))
                {
                    return contact;
                }
            }
        }
    }

    private void nextList(Predicate<List<Contacts.Contact>> matches) throws Exception
    {
        // A single DATA push counts as a one-element list, so the predicate is also tested against
        // lone contacts.
        while (!matches.test(nextPushed()))
        {
            // An earlier list; the one asked for follows.
        }
    }

    /**
     * @return the contacts of the next DATA or DATA_LIST push, passing over other pushes
     */
    private List<Contacts.Contact> nextPushed() throws Exception
    {
        while (true)
        {
            // The 15-second wait restarts for each push, so a steady stream of other pushes keeps
            // this looping.
            Object[] pushed = mClient.mPushed.poll(15, TimeUnit.SECONDS);
            if (pushed == null)
            {
                throw new IOException("No contact pushed");
            }
            // Comparing with == is enough because each enum constant is a single instance.
            if (pushed[0] == WISPAAction.DATA)
            {
                return List.of(Contacts.Contact.parseFrom((byte[]) pushed[1]));
            }
            if (pushed[0] == WISPAAction.DATA_LIST)
            {
                return Contacts.ContactList.parseFrom((byte[]) pushed[1]).getContactList();
            }
        }
    }
}

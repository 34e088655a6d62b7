// Stands in for the host: Jabber presence of saved contacts (no server: subscribing keeps the contact).
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;

public class OperationSetPersistentPresenceJabberImpl implements OperationSetPersistentPresence
{
    private final Map<String, Contact> mContacts = new ConcurrentHashMap<>();

    @Override
    public Contact findContactByID(String contactID)
    {
        return mContacts.get(contactID);
    }

    /**
     * Saves a contact with that IM address, as a persistent contact of the account.
     */
    public Contact createContact(String address)
    {
        return mContacts.computeIfAbsent(address, a -> new ContactJabberImpl(a, true));
    }

    /**
     * Subscribes to the presence of the contact's IM address.
     */
    public void subscribeToIMContact(Contact contact)
    {
        createContact(contact.getAddress());
    }
}

// Stands in for the host: the contact list, kept in memory, telling its listeners of each change.
package net.java.dalvinix.communicator.impl.contactlist;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListListener;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactModifiedEvent;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;
import net.java.dalvinix.communicator.util.Logger;

public class MetaContactListServiceImpl implements MetaContactListService
{
    private static final Logger sLog = Logger.getLogger(MetaContactListServiceImpl.class);

    private final List<MetaContact> mContacts = new CopyOnWriteArrayList<>();

    private final List<MetaContactListListener> mListeners = new CopyOnWriteArrayList<>();

    @Override
    public void addMetaContactListListener(MetaContactListListener listener)
    {
        mListeners.add(listener);
    }

    /**
     * Saves a new contact and reports it added.
     */
    public void addMetaContact(MetaContact metaContact)
    {
        sLog.info("Contact added: ", metaContact);
        mContacts.add(metaContact);
        MetaContactEvent event = new MetaContactEvent(metaContact);
        mListeners.forEach(listener -> listener.metaContactAdded(event));
    }

    @Override
    public void removeMetaContact(MetaContact metaContact)
    {
        if (mContacts.remove(metaContact))
        {
            sLog.info("Contact removed: ", metaContact);
            MetaContactEvent event = new MetaContactEvent(metaContact);
            mListeners.forEach(listener -> listener.metaContactRemoved(event));
        }
    }

    void fireMetaContactModified(MetaContact metaContact)
    {
        MetaContactModifiedEvent event = new MetaContactModifiedEvent(metaContact);
        mListeners.forEach(listener -> listener.metaContactModified(event));
    }

    @Override
    public MetaContact findMetaContactByMetaUID(String metaUID)
    {
        for (MetaContact metaContact : mContacts)
        {
            if (metaContact.getMetaUID().equals(metaUID))
            {
                return metaContact;
            }
        }
        return null;
    }

    @Override
    public MetaContact findMetaContactByContact(Contact contact)
    {
        for (MetaContact metaContact : mContacts)
        {
            if (contact != null && contact.equals(metaContact.getIMContact()))
            {
                return metaContact;
            }
        }
        return null;
    }

    /**
     * The contacts here are on no account, so only the address is compared.
     */
    @Override
    public MetaContact findMetaContactByContact(String contactAddress, String accountID)
    {
        for (MetaContact metaContact : mContacts)
        {
            if (contactAddress != null && contactAddress.equals(metaContact.getIMAddress()))
            {
                return metaContact;
            }
        }
        return null;
    }

    @Override
    public List<MetaContact> findMetaContactByNumber(String number)
    {
        List<MetaContact> found = new ArrayList<>();
        for (MetaContact metaContact : mContacts)
        {
            for (ServerStoredDetails.GenericDetail detail : metaContact.getPhoneNumberDetails())
            {
                if (dialable(number).equals(dialable((String) detail.getDetailValue())))
                {
                    found.add(metaContact);
                    break;
                }
            }
        }
        return found;
    }

    @Override
    public MetaContact findMetaContactForSmsNumber(String smsNumber)
    {
        List<MetaContact> found = findMetaContactByNumber(smsNumber);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * @return the number without what is not dialled (spaces, dashes, brackets)
     */
    private static String dialable(String number)
    {
        return number == null ? "" : number.replaceAll("[^0-9+*#]", "");
    }

    @Override
    public List<MetaContact> getDisplayableContactList()
    {
        return new ArrayList<>(mContacts);
    }
}

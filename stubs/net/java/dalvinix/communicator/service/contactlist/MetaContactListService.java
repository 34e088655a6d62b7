// Stands in for the host: the contact list of meta contacts.
package net.java.dalvinix.communicator.service.contactlist;

import java.util.List;

import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListListener;
import net.java.dalvinix.communicator.service.protocol.Contact;

public interface MetaContactListService
{
    void addMetaContactListListener(MetaContactListListener listener);

    /**
     * @return the meta contact of the uid, or null
     */
    MetaContact findMetaContactByMetaUID(String metaUID);

    /**
     * @return the meta contact that holds the contact, or null
     */
    MetaContact findMetaContactByContact(Contact contact);

    /**
     * @return the contact holding the address on the account, or null
     */
    MetaContact findMetaContactByContact(String contactAddress, String accountID);

    /**
     * @return the meta contacts with the number, empty if none has it
     */
    List<MetaContact> findMetaContactByNumber(String number);

    /**
     * @return the contact whose number the SMS number is, or null
     */
    MetaContact findMetaContactForSmsNumber(String smsNumber);

    /**
     * @return the meta contacts that the user sees
     */
    List<MetaContact> getDisplayableContactList();

    void removeMetaContact(MetaContact metaContact);
}

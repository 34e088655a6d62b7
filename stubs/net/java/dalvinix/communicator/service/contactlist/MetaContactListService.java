// Stands in for the host: the contact list of meta contacts.
package net.java.dalvinix.communicator.service.contactlist;

import java.util.List;

public interface MetaContactListService
{
    /**
     * @return the contact holding the address on the account, or null
     */
    MetaContact findMetaContactByContact(String contactAddress, String accountID);

    /**
     * @return the meta contact whose SMS number that is, or null
     */
    MetaContact findMetaContactForSmsNumber(String smsNumber);

    /**
     * @return the meta contacts with that number
     */
    List<MetaContact> findMetaContactByNumber(String number);

    /**
     * @return the meta contact with that uid, or null
     */
    MetaContact findMetaContactByMetaUID(String metaUID);
}

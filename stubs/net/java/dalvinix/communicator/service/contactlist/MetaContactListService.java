// Stands in for the host: the contact list of meta contacts.
package net.java.dalvinix.communicator.service.contactlist;

public interface MetaContactListService
{
    /**
     * @return the contact holding the address on the account, or null
     */
    MetaContact findMetaContactByContact(String contactAddress, String accountID);
}

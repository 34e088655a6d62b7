// Stands in for the host: a contact in the contact list, grouping the contact's accounts.
package net.java.dalvinix.communicator.service.contactlist;

public interface MetaContact
{
    /**
     * @return the contact's chat (IM) address, or null
     */
    String getIMAddress();
}

// Stands in for the host: a contact in the contact list, grouping the contact's accounts.
package net.java.dalvinix.communicator.service.contactlist;

import net.java.dalvinix.communicator.service.protocol.Contact;

public interface MetaContact
{
    /**
     * @return the contact's chat (IM) address, or null
     */
    String getIMAddress();

    /**
     * @return the contact's IM contact, or null
     */
    Contact getIMContact();

    /**
     * @return the contact's business group (directory) contact, or null
     */
    Contact getBGContact();
}

// Stands in for the host: a contact of the contact list, holding the user's protocol contacts.
package net.java.dalvinix.communicator.service.contactlist;

import net.java.dalvinix.communicator.service.protocol.Contact;

public interface MetaContact
{
    /**
     * @return the contact's IM contact, or null
     */
    Contact getIMContact();

    /**
     * @return the contact's business group (directory) contact, or null
     */
    Contact getBGContact();
}

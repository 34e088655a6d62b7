// Stands in for the host: a contact found in a contact source.
package net.java.dalvinix.communicator.service.contactsource;

import java.util.List;

public interface SourceContact
{
    String getDisplayName();

    /**
     * @return the details of the category, in the order they were given
     */
    List<ContactDetail> getContactDetails(ContactDetail.Category category);

    /**
     * @return the data kept under the key, or null
     */
    Object getData(String key);
}

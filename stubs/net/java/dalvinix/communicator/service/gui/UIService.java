// Stands in for the host: its windows.
package net.java.dalvinix.communicator.service.gui;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;

public interface UIService
{
    /**
     * Shows the add-contact window filled in from the source contact, or empty if it is null.
     */
    void showAddUserWindow(SourceContact sourceContact);

    void showEditUserWindow(MetaContact metaContact);

    void showBugReport();
}

// Stands in for the host: the contacts the user is told of when they become available.
package net.java.dalvinix.communicator.service.contactlist;

import javax.swing.event.ChangeListener;

import net.java.dalvinix.communicator.service.protocol.Contact;

public interface NotifyWhenAvailableService
{
    /**
     * Adds a listener told, with the contact as source, when a contact's watching state changes.
     */
    void addWatchingStateListener(ChangeListener listener);

    boolean isContactBeingWatched(Contact contact);

    void startWatchingContact(Contact contact);

    void stopWatchingContact(Contact contact);
}

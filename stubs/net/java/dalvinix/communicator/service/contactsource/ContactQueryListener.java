// Stands in for the host: hears the contacts and the status of a contact query.
package net.java.dalvinix.communicator.service.contactsource;

public interface ContactQueryListener
{
    void contactReceived(ContactReceivedEvent event);

    void contactRemoved(ContactRemovedEvent event);

    void contactChanged(ContactChangedEvent event);

    void queryStatusChanged(ContactQueryStatusEvent event);
}

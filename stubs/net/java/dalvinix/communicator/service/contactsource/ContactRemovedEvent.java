// Stands in for the host: a contact found by a contact query was removed.
package net.java.dalvinix.communicator.service.contactsource;

import java.util.EventObject;

public class ContactRemovedEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    public ContactRemovedEvent(ContactQuery source)
    {
        super(source);
    }
}

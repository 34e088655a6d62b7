// Stands in for the host: a contact found by a contact query changed.
package net.java.dalvinix.communicator.service.contactsource;

import java.util.EventObject;

public class ContactChangedEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    public ContactChangedEvent(ContactQuery source)
    {
        super(source);
    }
}

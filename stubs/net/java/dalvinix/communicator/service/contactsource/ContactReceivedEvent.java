// Stands in for the host: a contact query found a contact.
package net.java.dalvinix.communicator.service.contactsource;

import java.util.EventObject;

public class ContactReceivedEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    public ContactReceivedEvent(ContactQuery source)
    {
        super(source);
    }
}

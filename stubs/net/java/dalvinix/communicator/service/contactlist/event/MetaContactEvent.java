// Stands in for the host: an event of the contact list about a meta contact.
package net.java.dalvinix.communicator.service.contactlist.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;

public class MetaContactEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    public MetaContactEvent(MetaContact source)
    {
        super(source);
    }

    public MetaContact getSourceMetaContact()
    {
        return (MetaContact) getSource();
    }
}

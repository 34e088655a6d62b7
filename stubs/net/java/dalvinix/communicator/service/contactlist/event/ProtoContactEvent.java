// Stands in for the host: an event of the contact list about a contact of a meta contact.
package net.java.dalvinix.communicator.service.contactlist.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.Contact;

public class ProtoContactEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final MetaContact mParent;

    public ProtoContactEvent(Contact source, MetaContact parent)
    {
        super(source);
        mParent = parent;
    }

    /**
     * @return the meta contact that holds the contact
     */
    public MetaContact getParent()
    {
        return mParent;
    }
}

// Stands in for the host: the status of a contact query changed.
package net.java.dalvinix.communicator.service.contactsource;

import java.util.EventObject;

public class ContactQueryStatusEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final int mEventType;

    /**
     * @param eventType the query's new status, one of the ContactQuery QUERY_ constants
     */
    public ContactQueryStatusEvent(ContactQuery source, int eventType)
    {
        super(source);
        mEventType = eventType;
    }

    public ContactQuery getQuerySource()
    {
        return (ContactQuery) getSource();
    }

    public int getEventType()
    {
        return mEventType;
    }
}

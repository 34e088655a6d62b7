// Stands in for the host: the user's display name has changed.
package net.java.dalvinix.communicator.service.globaldisplaydetails.event;

import java.util.EventObject;

public class GlobalDisplayNameChangeEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    public GlobalDisplayNameChangeEvent(Object source)
    {
        super(source);
    }
}

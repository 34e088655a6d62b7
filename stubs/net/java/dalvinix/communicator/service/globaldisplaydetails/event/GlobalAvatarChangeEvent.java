// Stands in for the host: the user's avatar has changed.
package net.java.dalvinix.communicator.service.globaldisplaydetails.event;

import java.util.EventObject;

public class GlobalAvatarChangeEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    public GlobalAvatarChangeEvent(Object source)
    {
        super(source);
    }
}

// Stands in for the host: a change of the registration state of a protocol provider.
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

public class RegistrationStateChangeEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    public RegistrationStateChangeEvent(ProtocolProviderService source)
    {
        super(source);
    }

    public ProtocolProviderService getProvider()
    {
        return (ProtocolProviderService) getSource();
    }
}

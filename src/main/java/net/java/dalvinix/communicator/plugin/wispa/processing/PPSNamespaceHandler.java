/*
 * Gives namespace handlers a view of protocol providers. At construction it adds itself as an OSGi
 * service listener and then replays every ProtocolProviderService already registered, so providers
 * present before and after construction reach the same hooks. handleProvider keeps only providers
 * whose protocol name is in the given list and maps REGISTERED to handleProviderAdded and
 * UNREGISTERING to handleProviderRemoved. Because these hooks run from this constructor, a
 * subclass's own fields and constructor body are not yet in place when they first run. A
 * registration state change makes the handler rerun its queued actions.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import java.util.Arrays;
import java.util.List;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * A namespace handler that works through protocol providers: it is handed each provider of its
 * protocols as it is registered and unregistered, and is told when their registration changes.
 */
public abstract class PPSNamespaceHandler extends NamespaceHandler
    implements ServiceListener, RegistrationStateChangeListener
{
    private static final Logger sLog = Logger.getLogger(PPSNamespaceHandler.class);

    private final List<String> mProtocolNames;

    /**
     * @param protocolNames the names of the protocols whose providers this handler uses
     */
    public PPSNamespaceHandler(AbstractAPIConnector connector, String[] protocolNames)
    {
        super(connector);
        // The names are matched exactly against getProtocolName, for example "SIP".
        mProtocolNames = Arrays.asList(protocolNames);

        BundleContext context = WISPAActivator.getBundleContext();
        String className = ProtocolProviderService.class.getName();
        try
        {
            // The listener is added before the existing providers are looked up, so a provider
            // registered between the two steps is not missed. No filter is given, so every service
            // event arrives here and is sorted out in handleProvider.
            context.addServiceListener(this);
            // A null filter returns all provider references; OSGi returns null rather than an
            // empty array when there are none.
            ServiceReference<?>[] references = context.getServiceReferences(className, null);
            if (references != null)
            {
                for (ServiceReference<?> reference : references)
                {
                    // Replayed as REGISTERED events, so the subclass cannot tell an existing
                    // provider from a newly registered one.
                    handleProvider(context.getService(reference), ServiceEvent.REGISTERED);
                }
            }
        }
        catch (InvalidSyntaxException e)
        {
            // If this fails, the service listener added above stays in place, but no existing
            // providers are replayed.
            sLog.error("Could not listen for protocol providers", e);
        }
    }

    @Override
    public void serviceChanged(ServiceEvent event)
    {
        ServiceReference<?> reference = event.getServiceReference();
        // A bundle that is stopping takes its services with it: nothing to pick up.
        if (reference.getBundle().getState() == Bundle.STOPPING)
        {
            return;
        }
        // The service may be of any type here; handleProvider discards everything that is not a
        // provider of a listed protocol.
        handleProvider(WISPAActivator.getBundleContext().getService(reference), event.getType());
    }

    private void handleProvider(Object service, int eventType)
    {
        // The instanceof check also rejects a null service, which getService can return.
        if (!(service instanceof ProtocolProviderService) ||
            !mProtocolNames.contains(((ProtocolProviderService) service).getProtocolName()))
        {
            return;
        }

        ProtocolProviderService provider = (ProtocolProviderService) service;
        // Event types other than these two, such as MODIFIED, are ignored.
        if (eventType == ServiceEvent.REGISTERED)
        {
            handleProviderAdded(provider);
        }
        else if (eventType == ServiceEvent.UNREGISTERING)
        {
            handleProviderRemoved(provider);
        }
    }

    /**
     * A provider's registration changed: actions waiting for it may now run.
     */
    @Override
    public void registrationStateChanged(RegistrationStateChangeEvent evt)
    {
        sLog.debug("Registration state changed for ", evt.getProvider());
        // The change may concern any provider; all queued actions get another chance to run.
        processQueuedActions();
    }

    /**
     * Also called from the constructor of this class, before the subclass constructor body has
     * run.
     */
    abstract void handleProviderAdded(ProtocolProviderService provider);

    abstract void handleProviderRemoved(ProtocolProviderService provider);
}

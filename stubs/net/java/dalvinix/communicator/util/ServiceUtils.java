// Stands in for the host: its service look-ups, on the real BundleContext.
package net.java.dalvinix.communicator.util;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class ServiceUtils
{
    private static final Logger sLog = Logger.getLogger(ServiceUtils.class);

    public interface ServiceCallback<T>
    {
        void onServiceRegistered(T service);
    }

    public interface MultiServiceCallback
    {
        void onServicesRegistered();
    }

    /**
     * @return the service registered under the class's name, or null
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(BundleContext context, Class<T> serviceClass)
    {
        if (context == null)
        {
            return null;
        }
        ServiceReference<?> reference = context.getServiceReference(serviceClass.getName());
        return reference == null ? null : (T) context.getService(reference);
    }

    /**
     * Calls back with the service at once if it is registered, else when it is.
     */
    @SuppressWarnings("unchecked")
    public static <T> void getService(BundleContext context,
                                      Class<T> serviceClass,
                                      ServiceCallback<T> callback)
    {
        AtomicBoolean called = new AtomicBoolean();
        ServiceListener listener = new ServiceListener()
        {
            @Override
            public void serviceChanged(ServiceEvent event)
            {
                if (event.getType() == ServiceEvent.REGISTERED && !called.getAndSet(true))
                {
                    context.removeServiceListener(this);
                    callback.onServiceRegistered(
                        (T) context.getService(event.getServiceReference()));
                }
            }
        };
        try
        {
            context.addServiceListener(listener, "(objectClass=" + serviceClass.getName() + ")");
        }
        catch (InvalidSyntaxException e)
        {
            sLog.error("Bad filter for ", serviceClass, e);
        }
        T service = getService(context, serviceClass);
        if (service != null && !called.getAndSet(true))
        {
            context.removeServiceListener(listener);
            callback.onServiceRegistered(service);
        }
    }

    /**
     * Calls back once every one of the services is registered.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void getServices(BundleContext context,
                                   Class<?>[] serviceClasses,
                                   MultiServiceCallback callback)
    {
        AtomicInteger remaining = new AtomicInteger(serviceClasses.length);
        for (Class serviceClass : serviceClasses)
        {
            getService(context, serviceClass, service ->
            {
                if (remaining.decrementAndGet() == 0)
                {
                    callback.onServicesRegistered();
                }
            });
        }
    }

    /**
     * Shuts down all the bundles: stops the framework, which ends the program.
     */
    public static void shutdownAll(BundleContext context, boolean logOut, boolean electronTriggered)
    {
        sLog.info("Shutting down all bundles, log out: ", logOut, ", from Electron: ", electronTriggered);
        try
        {
            context.getBundle(0).stop();
        }
        catch (BundleException e)
        {
            sLog.error("Failed to stop the framework ", e, e);
        }
    }
}

// Stands in for the host: the class of service, which comes from a server this stand-in has not.
package net.java.dalvinix.communicator.impl.commportal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;

/**
 * Keeps the callbacks; as no server answers, no class of service ever reaches them.
 */
public class ClassOfServiceServiceImpl implements ClassOfServiceService
{
    private final List<CPCosGetterCallback> mCallbacks = new CopyOnWriteArrayList<>();

    @Override
    public void getClassOfService(CPCosGetterCallback callback)
    {
        mCallbacks.add(callback);
    }
}

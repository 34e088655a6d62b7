/*
 * Returns a static mock of WISPAActivator in which every static call is answered from the service
 * map by the called method's return type.
 */
package net.java.dalvinix.communicator.plugin.wispa;

import org.jitsi.impl.unittest.ServiceMap;
import org.mockito.Answers;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Mocks WISPAActivator's static getters to give the test's services.
 */
public class PrepareWISPAActivator
{
    public static MockedStatic<WISPAActivator> prepareMocks(ServiceMap serviceMap)
    {
        return Mockito.mockStatic(WISPAActivator.class, invocation ->
        {
            Object service = serviceMap.get(invocation.getMethod().getReturnType());
            // A return type the map lacks gets Mockito's default answer, such as null for an
            // object.
            return service != null ? service : Answers.RETURNS_DEFAULTS.answer(invocation);
        });
    }
}

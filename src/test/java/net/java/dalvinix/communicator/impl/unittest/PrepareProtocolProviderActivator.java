/*
 * Replaces every static method of ProtocolProviderActivator with one that looks up the method's
 * return type in the test's ServiceMap and returns the service found.
 */
package net.java.dalvinix.communicator.impl.unittest;

import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.mockito.Answers;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Mocks ProtocolProviderActivator's static getters to give the test's services.
 */
public class PrepareProtocolProviderActivator
{
    public static MockedStatic<ProtocolProviderActivator> prepareMocks(ServiceMap serviceMap)
    {
        return Mockito.mockStatic(ProtocolProviderActivator.class, invocation ->
        {
            Object service = serviceMap.get(invocation.getMethod().getReturnType());
            // A type missing from the map gets Mockito's default answer, such as null or 0.
            // Closing the returned MockedStatic restores the real methods.
            return service != null ? service : Answers.RETURNS_DEFAULTS.answer(invocation);
        });
    }
}

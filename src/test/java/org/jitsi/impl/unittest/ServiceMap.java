/*
 * Stores each service under the simple names of its class, its superclasses and its interfaces.
 * get looks up a type's simple name and returns the object only if it is an instance of that type.
 */
package org.jitsi.impl.unittest;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The services a test hands to the mocked activators, found by the simple name of any type that
 * they implement.
 */
public class ServiceMap
{
    private final Map<String, Object> mServices = new HashMap<>();

    public void put(Object service)
    {
        Deque<Class<?>> types = new ArrayDeque<>();
        types.add(service.getClass());
        while (!types.isEmpty())
        {
            Class<?> type = types.poll();
            // putIfAbsent keeps the first object for a name, so neither an earlier service nor an
            // interface reached twice is replaced; putService overwrites instead.
            mServices.putIfAbsent(type.getSimpleName(), service);
            if (type.getSuperclass() != null)
            {
                types.add(type.getSuperclass());
            }
            types.addAll(java.util.Arrays.asList(type.getInterfaces()));
        }
    }

    public void putService(String name, Object service)
    {
        mServices.put(name, service);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> type)
    {
        Object service = mServices.get(type.getSimpleName());
        return type.isInstance(service) ? (T) service : null;
    }
}

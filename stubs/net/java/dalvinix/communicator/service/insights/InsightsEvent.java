// Stands in for the host: an event for its insights service.
package net.java.dalvinix.communicator.service.insights;

import java.util.HashMap;
import java.util.Map;

public class InsightsEvent
{
    private final String mName;

    private final Map<String, Object> mProperties;

    public InsightsEvent(String name, Map<String, Object> properties)
    {
        mName = name;
        mProperties = properties;
    }

    /**
     * An event with one property.
     */
    public InsightsEvent(String name, String propertyName, Object propertyValue)
    {
        this(name, new HashMap<>(Map.of(propertyName, propertyValue)));
    }

    public String getName()
    {
        return mName;
    }

    public String getEventType()
    {
        return mName;
    }

    public Map<String, Object> getProperties()
    {
        return mProperties;
    }
}

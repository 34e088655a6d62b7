// Stands in for the host: an event for its insights service.
package net.java.dalvinix.communicator.service.insights;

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

    public String getName()
    {
        return mName;
    }

    public Map<String, Object> getProperties()
    {
        return mProperties;
    }
}

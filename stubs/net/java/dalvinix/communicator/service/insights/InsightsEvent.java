// Stands in for the host: an insights event, its type and properties.
package net.java.dalvinix.communicator.service.insights;

import java.util.HashMap;
import java.util.Map;

public class InsightsEvent
{
    private final String mEventType;

    private final Map<String, Object> mProperties = new HashMap<>();

    public InsightsEvent(String eventType, String propertyName, Object propertyValue)
    {
        mEventType = eventType;
        mProperties.put(propertyName, propertyValue);
    }

    public String getEventType()
    {
        return mEventType;
    }

    public Map<String, Object> getProperties()
    {
        return mProperties;
    }
}

// Stands in for the host: its insights service.
package net.java.dalvinix.communicator.service.insights;

import java.util.Map;

public interface InsightsService
{
    void logEvent(String eventName, Map<String, Object> properties);

    void logEvent(String eventName);

    void logEvent(InsightsEvent event);
}

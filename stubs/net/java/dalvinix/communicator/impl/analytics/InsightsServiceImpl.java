// Stands in for the host: its insights service, which reports each event to the log.
package net.java.dalvinix.communicator.impl.analytics;

import java.util.Map;

import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.util.Logger;

public class InsightsServiceImpl implements InsightsService
{
    private static final Logger sLog = Logger.getLogger(InsightsServiceImpl.class);

    @Override
    public void logEvent(String eventName, Map<String, Object> properties)
    {
        sLog.info("Insights event: ", eventName, " ", properties);
    }

    @Override
    public void logEvent(String eventName)
    {
        sLog.info("Insights event: ", eventName);
    }

    @Override
    public void logEvent(InsightsEvent event)
    {
        logEvent(event.getName(), event.getProperties());
    }
}

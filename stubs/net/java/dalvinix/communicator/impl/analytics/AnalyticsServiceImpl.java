// Stands in for the host: its analytics service, which reports each event to the log.
package net.java.dalvinix.communicator.impl.analytics;

import java.util.Arrays;
import java.util.List;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.util.Logger;

public class AnalyticsServiceImpl implements AnalyticsService
{
    private static final Logger sLog = Logger.getLogger(AnalyticsServiceImpl.class);

    /**
     * The host asks for a rating after enough use, from startWaitingForUserRating.
     */
    private volatile boolean mWaitingForUserRating;

    /**
     * The host's analytics saw enough use: the user is asked for a rating until they answer.
     */
    public void startWaitingForUserRating()
    {
        mWaitingForUserRating = true;
    }

    @Override
    public void onEvent(AnalyticsEventType eventType)
    {
        sLog.info("Analytics event: ", eventType);
    }

    @Override
    public void onEvent(AnalyticsEventType eventType, String... parameters)
    {
        sLog.info("Analytics event: ", eventType, " ", Arrays.toString(parameters));
    }

    @Override
    public void onEventWithIncrementingCount(AnalyticsEventType eventType,
                                             List<AnalyticsParameter> parameters)
    {
        sLog.info("Analytics event: ", eventType, " ", parameters);
    }

    @Override
    public boolean getWaitingForUserRating()
    {
        return mWaitingForUserRating;
    }

    @Override
    public void onAppRatingRefused()
    {
        sLog.info("App rating refused");
        mWaitingForUserRating = false;
    }

    @Override
    public void onAppRatingSubmitted()
    {
        sLog.info("App rating submitted");
        mWaitingForUserRating = false;
    }
}

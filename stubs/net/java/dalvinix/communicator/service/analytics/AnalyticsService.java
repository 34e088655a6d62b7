// Stands in for the host: its analytics service.
package net.java.dalvinix.communicator.service.analytics;

import java.util.List;

public interface AnalyticsService
{
    void onEvent(AnalyticsEventType eventType);

    /**
     * @param parameters keys and values, one after the other
     */
    void onEvent(AnalyticsEventType eventType, String... parameters);

    /**
     * An event whose count the host keeps, with its parameters.
     */
    void onEventWithIncrementingCount(AnalyticsEventType eventType,
                                      List<AnalyticsParameter> parameters);

    /**
     * @return whether the user is to be asked to rate the app
     */
    boolean getWaitingForUserRating();

    void onAppRatingRefused();

    void onAppRatingSubmitted();
}

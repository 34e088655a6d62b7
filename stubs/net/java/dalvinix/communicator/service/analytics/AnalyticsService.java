// Stands in for the host: its analytics service.
package net.java.dalvinix.communicator.service.analytics;

public interface AnalyticsService
{
    void onEvent(AnalyticsEventType eventType);

    /**
     * @param parameters keys and values, one after the other
     */
    void onEvent(AnalyticsEventType eventType, String... parameters);

    /**
     * @return whether the user is to be asked to rate the app
     */
    boolean getWaitingForUserRating();

    void onAppRatingRefused();

    void onAppRatingSubmitted();
}

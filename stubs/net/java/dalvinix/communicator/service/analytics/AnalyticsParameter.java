// Stands in for the host: a parameter of an analytics event.
package net.java.dalvinix.communicator.service.analytics;

public interface AnalyticsParameter
{
    String getName();

    String getValue();
}

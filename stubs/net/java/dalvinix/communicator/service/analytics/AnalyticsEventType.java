// Stands in for the host: the analytics events it knows.
package net.java.dalvinix.communicator.service.analytics;

public enum AnalyticsEventType
{
    ELECTRON_DOWN,
    FAVORITES_ADD,
    FAVORITES_REMOVE,
    OPENING_SETTINGS,
    RECEIVE_IM,
    SEND_GROUP_IM,
    SEND_IM,
    THIRD_PARTY_INTEGRATION_LAUNCHED,
    UNCAUGHT_ELECTRON_EXCEPTION,
    VIEW_CONTACT_DETAILS
}

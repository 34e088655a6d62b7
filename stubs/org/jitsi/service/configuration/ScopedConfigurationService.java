// Stands in for the host: one scope of its configuration.
package org.jitsi.service.configuration;

import java.beans.PropertyChangeListener;

public interface ScopedConfigurationService
{
    Object getProperty(String propertyName);

    void setProperty(String propertyName, Object property);

    String getString(String propertyName);

    String getString(String propertyName, String defaultValue);

    boolean getBoolean(String propertyName, boolean defaultValue);

    long getLong(String propertyName, long defaultValue);

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    /**
     * Writes out the changes not yet stored, now or soon.
     */
    void storePendingConfigurationNow(boolean now);
}

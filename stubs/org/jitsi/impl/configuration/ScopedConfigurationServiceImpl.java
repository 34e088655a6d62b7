// Stands in for the host: one scope of its configuration, held in memory.
package org.jitsi.impl.configuration;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jitsi.service.configuration.ScopedConfigurationService;

public class ScopedConfigurationServiceImpl implements ScopedConfigurationService
{
    private final Map<String, Object> mProperties = new ConcurrentHashMap<>();

    private final PropertyChangeSupport mChangeSupport = new PropertyChangeSupport(this);

    @Override
    public Object getProperty(String propertyName)
    {
        return mProperties.get(propertyName);
    }

    @Override
    public void setProperty(String propertyName, Object property)
    {
        Object old = property == null ?
            mProperties.remove(propertyName) : mProperties.put(propertyName, property);
        mChangeSupport.firePropertyChange(propertyName, old, property);
    }

    @Override
    public String getString(String propertyName)
    {
        return getString(propertyName, null);
    }

    @Override
    public String getString(String propertyName, String defaultValue)
    {
        Object value = mProperties.get(propertyName);
        return value == null ? defaultValue : value.toString();
    }

    @Override
    public boolean getBoolean(String propertyName, boolean defaultValue)
    {
        String value = getString(propertyName);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    @Override
    public long getLong(String propertyName, long defaultValue)
    {
        String value = getString(propertyName);
        // A value that is not a whole number makes Long.parseLong throw NumberFormatException in
        // this stub, unlike Jitsi, which logs the bad value and returns the default.
        return value == null ? defaultValue : Long.parseLong(value);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        mChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        mChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Held in memory only: there is nothing to write out.
     */
    @Override
    public void storePendingConfigurationNow(boolean now)
    {
    }
}

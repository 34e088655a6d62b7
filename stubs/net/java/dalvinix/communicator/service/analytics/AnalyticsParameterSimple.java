// Stands in for the host: an analytics parameter with a fixed value.
package net.java.dalvinix.communicator.service.analytics;

import java.util.Objects;

public class AnalyticsParameterSimple implements AnalyticsParameter
{
    private final String mName;

    private final String mValue;

    public AnalyticsParameterSimple(String name, String value)
    {
        mName = name;
        mValue = value;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public String getValue()
    {
        return mValue;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof AnalyticsParameterSimple
               && Objects.equals(mName, ((AnalyticsParameterSimple) other).mName)
               && Objects.equals(mValue, ((AnalyticsParameterSimple) other).mValue);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mName, mValue);
    }

    @Override
    public String toString()
    {
        return mName + "=" + mValue;
    }
}

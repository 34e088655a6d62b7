// Stands in for the host: its analytics library's OpenID providers.
package com.metaswitch.maxanalytics.event;

public enum OpenIdProvider
{
    MICROSOFT("Microsoft"),
    NONE("None");

    private final String mProvider;

    OpenIdProvider(String provider)
    {
        mProvider = provider;
    }

    public String getProvider()
    {
        return mProvider;
    }
}

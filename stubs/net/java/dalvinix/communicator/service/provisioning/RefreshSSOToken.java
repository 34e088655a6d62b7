// Stands in for the host: a refreshed SSO token and its token cache.
package net.java.dalvinix.communicator.service.provisioning;

public class RefreshSSOToken
{
    private final String mToken;

    private final String mTokenCache;

    public RefreshSSOToken(String token, String tokenCache)
    {
        mToken = token;
        mTokenCache = tokenCache;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getTokenCache()
    {
        return mTokenCache;
    }
}

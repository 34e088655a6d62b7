// Stands in for the host: the versions its update service found.
package net.java.dalvinix.communicator.service.update;

public class UpdateInfo
{
    private final String mCurrentVersion;

    private final String mLatestVersion;

    private final UpdateState mUpdateState;

    public UpdateInfo(String currentVersion, String latestVersion, UpdateState updateState)
    {
        mCurrentVersion = currentVersion;
        mLatestVersion = latestVersion;
        mUpdateState = updateState;
    }

    public String getCurrentVersion()
    {
        return mCurrentVersion;
    }

    public String getLatestVersion()
    {
        return mLatestVersion;
    }

    public UpdateState getUpdateState()
    {
        return mUpdateState;
    }
}

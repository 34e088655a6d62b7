// Stands in for the host: its store of passwords and tokens, held in memory.
package net.java.dalvinix.communicator.impl.credentialsstorage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.credentialsstorage.ScopedCredentialsStorageService;

public class CredentialsStorageServiceImpl implements CredentialsStorageService
{
    private final ScopedCredentialsStorageService mUser = new ScopedCredentialsStorageServiceImpl();

    private final ScopedCredentialsStorageService mLocal = new ScopedCredentialsStorageServiceImpl();

    @Override
    public ScopedCredentialsStorageService global()
    {
        return mLocal;
    }

    @Override
    public ScopedCredentialsStorageService user()
    {
        return mUser;
    }

    @Override
    public void storePasswordLocally(String propertyName, String password)
    {
        mLocal.storePassword(propertyName, password);
    }

    private static class ScopedCredentialsStorageServiceImpl implements ScopedCredentialsStorageService
    {
        private final Map<String, String> mPasswords = new ConcurrentHashMap<>();

        @Override
        public void storePassword(String propertyName, String password)
        {
            mPasswords.put(propertyName, password);
        }

        @Override
        public String loadPassword(String propertyName)
        {
            return mPasswords.get(propertyName);
        }
    }
}

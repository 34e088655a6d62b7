// Stands in for the host: one scope of its store of passwords, held in memory.
package net.java.dalvinix.communicator.impl.credentialsstorage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.java.dalvinix.communicator.service.credentialsstorage.ScopedCredentialsStorageService;

public class ScopedCredentialsStorageServiceImpl implements ScopedCredentialsStorageService
{
    private final Map<String, String> mPasswords = new ConcurrentHashMap<>();

    @Override
    public String loadPassword(String accountPrefix)
    {
        return mPasswords.get(accountPrefix);
    }
}

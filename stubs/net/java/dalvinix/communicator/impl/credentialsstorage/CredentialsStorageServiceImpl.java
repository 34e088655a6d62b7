// Stands in for the host: its store of passwords, held in memory.
package net.java.dalvinix.communicator.impl.credentialsstorage;

import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.credentialsstorage.ScopedCredentialsStorageService;

public class CredentialsStorageServiceImpl implements CredentialsStorageService
{
    private final ScopedCredentialsStorageServiceImpl mGlobal = new ScopedCredentialsStorageServiceImpl();

    @Override
    public ScopedCredentialsStorageService global()
    {
        return mGlobal;
    }
}

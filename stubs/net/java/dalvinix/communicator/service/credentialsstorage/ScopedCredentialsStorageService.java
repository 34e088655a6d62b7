// Stands in for the host: one scope of its store of passwords and tokens.
package net.java.dalvinix.communicator.service.credentialsstorage;

public interface ScopedCredentialsStorageService
{
    void storePassword(String propertyName, String password);

    String loadPassword(String propertyName);
}

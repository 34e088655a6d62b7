// Stands in for the host: one scope of its store of passwords.
package net.java.dalvinix.communicator.service.credentialsstorage;

public interface ScopedCredentialsStorageService
{
    /**
     * @return the password kept under the name, or null
     */
    String loadPassword(String accountPrefix);
}

// Stands in for the host: its store of passwords.
package net.java.dalvinix.communicator.service.credentialsstorage;

public interface CredentialsStorageService
{
    /**
     * @return the passwords kept for every user of the machine
     */
    ScopedCredentialsStorageService global();
}

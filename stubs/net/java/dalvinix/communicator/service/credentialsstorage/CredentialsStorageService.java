// Stands in for the host: its store of passwords and tokens, with a global and a user scope.
package net.java.dalvinix.communicator.service.credentialsstorage;

public interface CredentialsStorageService
{
    /**
     * @return the store of this machine, for every user
     */
    ScopedCredentialsStorageService global();

    /**
     * @return the store of the signed-in user
     */
    ScopedCredentialsStorageService user();

    /**
     * Stores the value on this machine, for when there is no user store yet.
     */
    void storePasswordLocally(String propertyName, String password);
}

// Stands in for the host: the identity of one of the user's accounts.
package net.java.dalvinix.communicator.service.protocol;

public abstract class AccountID
{
    /**
     * @return whether the account is enabled (signed in or signing in)
     */
    public abstract boolean isEnabled();
}

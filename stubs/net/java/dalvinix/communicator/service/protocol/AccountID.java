// Stands in for the host: the identity of a user's account on a protocol.
package net.java.dalvinix.communicator.service.protocol;

public class AccountID
{
    private final String mAccountUniqueID;

    private final String mAccountAddress;

    public AccountID(String accountUniqueID)
    {
        this(accountUniqueID, null);
    }

    /**
     * @param accountAddress the user's own address on the account
     */
    public AccountID(String accountUniqueID, String accountAddress)
    {
        mAccountUniqueID = accountUniqueID;
        mAccountAddress = accountAddress;
    }

    public String getAccountUniqueID()
    {
        return mAccountUniqueID;
    }

    /**
     * @return the user's own address on this account
     */
    public String getAccountAddress()
    {
        return mAccountAddress;
    }

    /**
     * @return the account's id as fit for the log
     */
    public String getLoggableAccountID()
    {
        return org.jitsi.util.Hasher.logHasher(mAccountUniqueID);
    }

    private volatile boolean mEnabled = true;

    /**
     * @return whether the account is enabled (signed in or signing in)
     */
    public boolean isEnabled()
    {
        return mEnabled;
    }

    public void setEnabled(boolean enabled)
    {
        mEnabled = enabled;
    }
}

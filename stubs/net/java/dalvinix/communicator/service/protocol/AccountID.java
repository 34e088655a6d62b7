// Stands in for the host: the identity of a user's account on a protocol.
package net.java.dalvinix.communicator.service.protocol;

public class AccountID
{
    private final String mAccountUniqueID;

    public AccountID(String accountUniqueID)
    {
        mAccountUniqueID = accountUniqueID;
    }

    public String getAccountUniqueID()
    {
        return mAccountUniqueID;
    }

    /**
     * @return the account's id as fit for the log
     */
    public String getLoggableAccountID()
    {
        return org.jitsi.util.Hasher.logHasher(mAccountUniqueID);
    }
}

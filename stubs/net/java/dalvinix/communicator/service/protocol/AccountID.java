// Stands in for the host: the identity of an account on a protocol provider.
package net.java.dalvinix.communicator.service.protocol;

public class AccountID
{
    private final String mAccountUniqueID;

    private final String mAccountAddress;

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
}

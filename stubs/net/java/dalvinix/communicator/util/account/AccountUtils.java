// Stands in for the host: its helpers for the user's accounts.
package net.java.dalvinix.communicator.util.account;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.util.Logger;

/**
 * A chat account needs a chat server, which this stand-in has not: there is no chat account.
 */
public class AccountUtils
{
    private static final Logger sLog = Logger.getLogger(AccountUtils.class);

    /**
     * @return the user's chat account, or null if there is none
     */
    public static AccountID getImAccount()
    {
        return null;
    }

    /**
     * Enables the account, which signs in to it.
     */
    public static void enableAccount(AccountID account)
    {
        sLog.info("Account enabled: ", account);
    }
}

// Stands in for the host: its password expiry manager; the expiry is the server's, which isn't here.
package net.java.dalvinix.communicator.plugin.changepw;

public class PasswordExpiryManager
{
    /**
     * @return the days until the password expires, or -1 as no server has said when it does
     */
    public static int getDaysUntilExpiry()
    {
        return -1;
    }
}

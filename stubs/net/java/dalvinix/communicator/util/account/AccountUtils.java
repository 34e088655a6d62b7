// Stands in for the host: look-ups of the user's accounts.
package net.java.dalvinix.communicator.util.account;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class AccountUtils
{
    /**
     * @return the registered Jabber (IM) provider, or null
     */
    public static ProtocolProviderService getImProvider()
    {
        BundleContext context = ProtocolProviderActivator.getBundleContext();
        if (context == null)
        {
            return null;
        }
        try
        {
            ServiceReference<?>[] references =
                context.getServiceReferences(ProtocolProviderService.class.getName(), null);
            if (references != null)
            {
                for (ServiceReference<?> reference : references)
                {
                    ProtocolProviderService provider =
                        (ProtocolProviderService) context.getService(reference);
                    if ("Jabber".equals(provider.getProtocolName()))
                    {
                        return provider;
                    }
                }
            }
        }
        catch (InvalidSyntaxException e)
        {
            return null;
        }
        return null;
    }

    /**
     * @return the account of the IM provider, or null
     */
    public static AccountID getImAccount()
    {
        ProtocolProviderService provider = getImProvider();
        return provider == null ? null : provider.getAccountID();
    }

    /**
     * Enables the account; signing in is the provider's part.
     */
    public static void enableAccount(AccountID account)
    {
        account.setEnabled(true);
    }
}

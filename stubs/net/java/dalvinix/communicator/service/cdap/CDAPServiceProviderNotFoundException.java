// Stands in for the host: the directory has no such service provider.
package net.java.dalvinix.communicator.service.cdap;

public class CDAPServiceProviderNotFoundException extends Exception
{
    public CDAPServiceProviderNotFoundException(String message)
    {
        super(message);
    }
}

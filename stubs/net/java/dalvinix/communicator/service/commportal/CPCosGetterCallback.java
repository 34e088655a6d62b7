// Stands in for the host: the callback through which the class of service arrives.
package net.java.dalvinix.communicator.service.commportal;

public interface CPCosGetterCallback
{
    void onCosReceived(CPCos classOfService);
}

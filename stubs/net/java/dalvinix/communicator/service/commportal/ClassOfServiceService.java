// Stands in for the host: its service that fetches the class of service.
package net.java.dalvinix.communicator.service.commportal;

public interface ClassOfServiceService
{
    /**
     * Calls back with the class of service when it arrives, and again each time it changes.
     */
    void getClassOfService(CPCosGetterCallback callback);
}

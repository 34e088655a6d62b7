// Stands in for the host: its shutdown service.
package net.java.dalvinix.communicator.service.shutdown;

public interface ShutdownService
{
    /**
     * Ends the program, first logging the user out if asked.
     */
    void beginShutdown(boolean logOut, boolean electronTriggered);
}

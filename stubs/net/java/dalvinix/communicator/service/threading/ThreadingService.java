// Stands in for the host: its threading service.
package net.java.dalvinix.communicator.service.threading;

public interface ThreadingService
{
    /**
     * Run the task now, on another thread.
     */
    void submit(String name, Runnable task);

    /**
     * Run the task after the delay in ms, on another thread.
     */
    void schedule(String name, Runnable task, long delay);
}

package net.java.dalvinix.communicator.plugin.wispa.processing;

/**
 * A piece of namespace work, scheduled on the ThreadingService to run after a delay.
 */
public class WISPACancellableRunnable implements Runnable
{
    private final Runnable mTask;

    /**
     * Wraps a task to be run by whoever calls run.
     */
    public WISPACancellableRunnable(Runnable task)
    {
        mTask = task;
    }

    @Override
    public void run()
    {
        // Runs the task on the calling thread, and lets any exception it throws propagate to the
        // caller.
        mTask.run();
    }
}

package net.java.dalvinix.communicator.plugin.wispa.processing;

/**
 * A piece of namespace work, handed to the ThreadingService to run.
 */
public class WISPAProcessThread implements Runnable
{
    private final Runnable mTask;

    public WISPAProcessThread(Runnable task)
    {
        mTask = task;
    }

    @Override
    public void run()
    {
        // Starts no thread of its own; the task runs on the caller's.
        mTask.run();
    }
}

package net.java.dalvinix.communicator.plugin.wispa.processing;

import net.java.dalvinix.communicator.service.threading.ThreadingService;

/**
 * Runs submitted tasks at once on the caller's thread; scheduled tasks do not run.
 */
public class MockThreadingService implements ThreadingService
{
    @Override
    public void submit(String name, Runnable task)
    {
        task.run();
    }

    /**
     * Delayed tasks are dropped, so code that depends on scheduled work never sees it run in these
     * tests.
     */
    @Override
    public void schedule(String name, Runnable task, long delay)
    {
    }
}

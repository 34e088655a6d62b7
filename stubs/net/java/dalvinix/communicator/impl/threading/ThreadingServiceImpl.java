// Stands in for the host: its threading service, on a thread pool.
package net.java.dalvinix.communicator.impl.threading;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;

public class ThreadingServiceImpl implements ThreadingService
{
    private static final Logger sLog = Logger.getLogger(ThreadingServiceImpl.class);

    /**
     * Its threads are daemons: they do not keep the program running once it is shut down.
     */
    private final ScheduledExecutorService mExecutor = Executors.newScheduledThreadPool(4, task ->
    {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void submit(String name, Runnable task)
    {
        mExecutor.submit(() -> run(name, task));
    }

    @Override
    public void schedule(String name, Runnable task, long delay)
    {
        mExecutor.schedule(() -> run(name, task), delay, TimeUnit.MILLISECONDS);
    }

    private static void run(String name, Runnable task)
    {
        try
        {
            task.run();
        }
        catch (RuntimeException e)
        {
            sLog.error("Task failed: ", name, " ", e, e);
        }
    }
}

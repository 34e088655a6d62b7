// Stands in for the host: its logger, handing on to java.util.logging.
package net.java.dalvinix.communicator.util;

import java.util.logging.Level;

public class Logger
{
    private final java.util.logging.Logger mLogger;

    private Logger(String name)
    {
        mLogger = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getLogger(Class<?> clazz)
    {
        return new Logger(clazz.getName());
    }

    private void log(Level level, Object... msg)
    {
        if (!mLogger.isLoggable(level))
        {
            return;
        }
        StringBuilder text = new StringBuilder();
        Throwable thrown = null;
        for (Object part : msg)
        {
            if (part instanceof Throwable && thrown == null)
            {
                thrown = (Throwable) part;
            }
            text.append(part);
        }
        mLogger.log(level, text.toString(), thrown);
    }

    public void entry(Object... msg)
    {
        log(Level.FINER, "entry ", msg.length == 0 ? "" : java.util.Arrays.toString(msg));
    }

    public void exit(Object... msg)
    {
        log(Level.FINER, "exit ", msg.length == 0 ? "" : java.util.Arrays.toString(msg));
    }

    public void trace(Object... msg)
    {
        log(Level.FINEST, msg);
    }

    public void debug(Object... msg)
    {
        log(Level.FINE, msg);
    }

    public void wispa(Object... msg)
    {
        log(Level.FINE, msg);
    }

    public void info(Object... msg)
    {
        log(Level.INFO, msg);
    }

    public void warn(Object... msg)
    {
        log(Level.WARNING, msg);
    }

    public void error(Object... msg)
    {
        log(Level.SEVERE, msg);
    }
}

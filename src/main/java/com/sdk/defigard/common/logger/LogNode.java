package com.sdk.defigard.common.logger;

/**
 * A simple interface for a log handler.
 * <p/>
 * Handlers will receive messages from the chain. They may consume the messages, or choose to pass them along to the
 * next {@link com.sdk.defigard.common.logger.LogNode LogNode}.
 */
public interface LogNode
{

    /**
     * Prints data out, attempting to match the behavior of {@link android.util.Log}.
     *
     * @param priority Log level of the data being logged. Verbose, Error, etc.
     * @param tag      Tag for the log data. Can be used to organize log statements.
     * @param msg      The actual message to be logged.
     * @param tr       Thrown exception to log (optional).
     */
    void println(int priority, String tag, String msg, Throwable tr);
}

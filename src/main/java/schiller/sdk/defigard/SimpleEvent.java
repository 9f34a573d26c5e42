package schiller.sdk.defigard;

import java.util.EventObject;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Event with specified arguments for each listener.
 *
 * @param <TEventArg> Event arguments type.
 */
public class SimpleEvent<TEventArg extends EventObject> extends EventBase<TEventArg> {
    private ExecutorService _threadPool = null;

    /**
     * Without a pool, notifyAsync uses the common ForkJoinPool.
     */
    public SimpleEvent() {
        this._threadPool = null;
    }

    public SimpleEvent(ExecutorService threadPool) {
        this._threadPool = threadPool;
    }

    /**
     * Notifies all listeners about event.
     *
     * @param args Event arguments.
     */
    public void notify(final TEventArg args) {
        Common.log.trace("Notify about event with " + args.getClass() + " as argument.");
        // Listeners run synchronously on the caller's thread. An exception from one stops the
        // rest.
        _listeners.forEach((listener) -> listener.accept(args));
    }

    /**
     * Notifies all listeners asynchronously about event.
     *
     * @param args Event arguments.
     */
    public void notifyAsync(TEventArg args) {
        if (this._threadPool != null) {
            // The caller does not wait for the listeners to run.
            this._threadPool.submit(() -> notify(args));
        } else {
            CompletableFuture.runAsync(() -> notify(args)); // Run async using the standard Java threadpool
        }
    }
}

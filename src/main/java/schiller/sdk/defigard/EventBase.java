package schiller.sdk.defigard;

import java.util.EventObject;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * Base class of all event types.
 *
 * @param <TEventArg> Event arguments type.
 */
public abstract class EventBase<TEventArg extends EventObject> {

    /**
     * List of listeners.
     */
    protected Set<Consumer<TEventArg>> _listeners = new CopyOnWriteArraySet<>();

    /**
     * Adds listener to the event.
     *
     * @param listener Listener.
     */
    public void addListener(final Consumer<TEventArg> listener) {
        // The set stores each listener instance once. It may change while a notification on
        // another thread iterates over it.
        _listeners.add(listener);
    }

    /**
     * Clears listeners.
     */
    public void clear() {
        _listeners.clear();
    }

    /**
     * Removes listener from the event.
     *
     * @param listener Listener.
     */
    public void removeListener(final Consumer<TEventArg> listener) {
        // Removal requires the same instance that was added.
        _listeners.remove(listener);
    }

    /**
     * Removes all listeners.
     */
    public void removeListeners() {
        // Same effect as clear().
        _listeners.clear();
    }
}

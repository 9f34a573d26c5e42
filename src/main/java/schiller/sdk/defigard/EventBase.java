package schiller.sdk.defigard;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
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
    protected Set<Consumer<TEventArg>> _listeners = new HashSet<>();

    /**
     * Adds listener to the event.
     *
     * @param listener Listener.
     */
    public void addListener(final Consumer<TEventArg> listener) {
        // A HashSet stores each listener instance once. Notification order is unspecified.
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

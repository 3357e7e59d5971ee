package com.obrovio.e2player.library.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps listeners per event type. Events come from several threads, and listeners may add or
 * remove listeners while being called: every access holds the lock, and dispatching calls a copy
 * of the list taken under it, outside the lock.
 */
public class EventDispatcher implements Dispatcher {
    private final Map<String, List<EventListener>> mListeners = new HashMap<>();

    @Override
    public void addListener(String type, EventListener listener) {
        synchronized (mListeners) {
            List<EventListener> listeners = mListeners.get(type);
            if (listeners == null) {
                listeners = new ArrayList<>();
                mListeners.put(type, listeners);
            }
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(String type, EventListener listener) {
        synchronized (mListeners) {
            List<EventListener> listeners = mListeners.get(type);
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    @Override
    public boolean hasListener(String type, EventListener listener) {
        synchronized (mListeners) {
            List<EventListener> listeners = mListeners.get(type);
            return listeners != null && listeners.contains(listener);
        }
    }

    /**
     * Sets this dispatcher as the event's source, then calls the listeners registered for its type
     * when the call began.
     */
    @Override
    public void dispatchEvent(Event event) {
        List<EventListener> listeners;
        synchronized (mListeners) {
            List<EventListener> registered = mListeners.get(event.getType());
            if (registered == null) {
                return;
            }
            listeners = new ArrayList<>(registered);
        }
        event.setSource(this);
        for (EventListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}

/*
 * Declares registering, removing, querying and dispatching listeners, each keyed by an event type
 * string.
 */
package com.obrovio.e2player.library.events;

public interface Dispatcher {
    public void addListener(String type, EventListener listener);
    public void removeListener(String type, EventListener listener);
    public boolean hasListener(String type, EventListener listener);
    public void dispatchEvent(Event event);
}

/*
 * Declares the single callback that a dispatched Event is handed to.
 */
package com.obrovio.e2player.library.events;

public interface EventListener {
    public void onEvent(Event event);
}

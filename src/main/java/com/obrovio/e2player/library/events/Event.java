/*
 * Declares an event with a type string and a settable source object.
 */
package com.obrovio.e2player.library.events;

public interface Event {
    public String getType();
    public void setSource(Object target);
    public Object getSource();
}

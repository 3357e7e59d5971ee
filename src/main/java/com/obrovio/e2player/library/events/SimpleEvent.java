package com.obrovio.e2player.library.events;

/**
 * An event that carries only its type and the dispatcher that sent it.
 */
public class SimpleEvent implements Event {
    private final String mType;
    private Object mSource;

    public SimpleEvent(String type) {
        mType = type;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public void setSource(Object target) {
        mSource = target;
    }

    @Override
    public Object getSource() {
        return mSource;
    }
}

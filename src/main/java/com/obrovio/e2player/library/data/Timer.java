/*
 * Holds one timer's settings as plain fields that are set and read through accessors: a service
 * reference and service name, a name and description, begin, end, duration and prepare times as
 * doubles, and several int values. clone copies all of these fields into a new instance, and
 * equals(Timer) compares them one by one. When the strings are non-null, a clone compares equal to
 * its source until either one is changed.
 */
package com.obrovio.e2player.library.data;

import com.obrovio.e2player.library.events.EventDispatcher;

public class Timer extends EventDispatcher{
    private String mServiceReference;
    private String mServiceName;
    private String mName;
    private String mDescription;

    /**
     * No ranges or units are checked; each value is stored exactly as it was set.
     */
    private int mDisabled;
    /**
     * Times are kept as doubles and are compared exactly in equals.
     */
    private double mTimeBegin;
    private double mTimeEnd;
    private double mDuration;
    private double mStartPrepare;
    private int mJustPlay;
    private int mAfterEvent;
    private int mRepeated;
    private int mState;

    public String getServiceReference() {
        return mServiceReference;
    }

    public void setServiceReference(String serviceReference) {
        this.mServiceReference = serviceReference;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public void setServiceName(String serviceName) {
        this.mServiceName = serviceName;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public int getDisabled() {
        return mDisabled;
    }

    public void setDisabled(int disabled) {
        this.mDisabled = disabled;
    }

    public double getTimeBegin() {
        return mTimeBegin;
    }

    public void setTimeBegin(double timeBegin) {
        this.mTimeBegin = timeBegin;
    }

    public double getTimeEnd() {
        return mTimeEnd;
    }

    public void setTimeEnd(double timeEnd) {
        this.mTimeEnd = timeEnd;
    }

    public double getDuration() {
        return mDuration;
    }

    public void setDuration(double duration) {
        this.mDuration = duration;
    }

    public double getStartPrepare() {
        return mStartPrepare;
    }

    public void setStartPrepare(double startPrepare) {
        this.mStartPrepare = startPrepare;
    }

    public int getJustPlay() {
        return mJustPlay;
    }

    public void setJustPlay(int justPlay) {
        this.mJustPlay = justPlay;
    }

    public int getAfterEvent() {
        return mAfterEvent;
    }

    public void setAfterEvent(int afterEvent) {
        this.mAfterEvent = afterEvent;
    }

    public int getRepeated() {
        return mRepeated;
    }

    public void setRepeated(int repeated) {
        this.mRepeated = repeated;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        this.mState = state;
    }

    @Override
    public Timer clone() {
        // Builds a fresh Timer through the constructor and setters and carries over exactly the
        // thirteen fields shown. Strings are shared by reference.
        Timer timer = new Timer();
        timer.setServiceReference(this.getServiceReference());
        timer.setServiceName(this.getServiceName());
        timer.setName(this.getName());
        timer.setDescription(this.getDescription());
        timer.setDisabled(this.getDisabled());
        timer.setTimeBegin(this.getTimeBegin());
        timer.setTimeEnd(this.getTimeEnd());
        timer.setDuration(this.getDuration());
        timer.setStartPrepare(this.getStartPrepare());
        timer.setJustPlay(this.getJustPlay());
        timer.setAfterEvent(this.getAfterEvent());
        timer.setRepeated(this.getRepeated());
        timer.setState(this.getState());

        return timer;
    }

    /**
     * Takes a Timer, not an Object, so it overloads Object.equals instead of overriding it, and
     * calls made through an Object-typed reference do not reach it. Strings are compared by
     * calling equals on the argument's values, so the argument's four strings must be non-null.
     * The doubles must match exactly under ==.
     */
    public boolean equals(Timer timer) {
        return timer.getServiceReference().equals(mServiceReference) &&
                timer.getServiceName().equals(mServiceName) &&
                timer.getName().equals(mName) &&
                timer.getDescription().equals(mDescription) &&
                timer.getDisabled() == mDisabled &&
                timer.getTimeBegin() == mTimeBegin &&
                timer.getTimeEnd() == mTimeEnd &&
                timer.getDuration() == mDuration &&
                timer.getStartPrepare() == mStartPrepare &&
                timer.getJustPlay() == mJustPlay &&
                timer.getAfterEvent() == mAfterEvent &&
                timer.getRepeated() == mRepeated &&
                timer.getState() == mState;
    }
}

package com.obrovio.e2player.library.data;

/**
 * One EPG entry. Start and duration are in epoch seconds.
 */
public class Event {
    private int mId = 0;
    private int mStart = 0;
    private int mDuration = 0;
    private String mTitle = null;
    private String mDescription = null;

    public void setId(int id) {
        this.mId = id;
    }

    public int getStart() {
        return mStart;
    }

    public void setStart(int start) {
        this.mStart = start;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    /**
     * The screens draw the title and divide by the duration, so both must be there, with a start.
     * The description may be missing.
     */
    public boolean isValid() {
        return mStart > 0 && mDuration > 0 && mTitle != null;
    }
}

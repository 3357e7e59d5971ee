/*
 * Holds one recording's fields, filled through the setters while a movie list is read; isValid
 * decides whether it can be listed and played.
 */
package com.obrovio.e2player.library.data;

/**
 * One recording from web/movielist. The time is in epoch seconds, the length is text as "MM:SS".
 */
public class Movie {
    /**
     * Every field starts null or 0, so a movie whose title or file name was never set fails
     * isValid.
     */
    private String mServiceReference = null;
    private String mServiceName = null;
    private String mTitle = null;
    private String mDescription = null;
    private double mTime = 0;
    /**
     * Kept as the text given; nothing in this class parses it.
     */
    private String mLength = null;
    private String mFileName = null;
    private long mFileSize = 0;

    public void setServiceReference(String serviceReference) {
        this.mServiceReference = serviceReference;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public void setServiceName(String serviceName) {
        this.mServiceName = serviceName;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public double getTime() {
        return mTime;
    }

    public void setTime(double time) {
        this.mTime = time;
    }

    public String getLength() {
        return mLength;
    }

    public void setLength(String length) {
        this.mLength = length;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public void setFileSize(long fileSize) {
        this.mFileSize = fileSize;
    }

    /**
     * A recording is listed by its title and played by its file name.
     */
    public boolean isValid() {
        // The service, description, time and size may be missing without making the entry invalid.
        return mTitle != null && mFileName != null;
    }
}

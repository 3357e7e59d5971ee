/*
 * Stand-in for the Google Analytics v3 SDK's dispatcher (see GoogleAnalytics). Nothing is queued:
 * each hit is logged when it is sent, so the dispatch period is only kept.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static GAServiceManager sInstance;

    private int mDispatchPeriod;

    public static synchronized GAServiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new GAServiceManager();
        }
        return sInstance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        mDispatchPeriod = seconds;
    }
}

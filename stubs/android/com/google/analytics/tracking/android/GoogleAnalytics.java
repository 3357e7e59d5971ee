/*
 * Stand-in for the Google Analytics v3 SDK class of the same name, which no registry serves.
 * An analytics service is not rebuilt here: trackers only log their hits (see Tracker).
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
    private final Logger mLogger = new Logger() {
        private LogLevel mLevel = LogLevel.WARNING;

        @Override
        public void setLogLevel(LogLevel level) {
            mLevel = level;
        }
    };
    private Tracker mDefaultTracker;
    private boolean mDryRun;
    private boolean mAppOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(this, trackingId);
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }

    public void setDefaultTracker(Tracker tracker) {
        mDefaultTracker = tracker;
    }

    public synchronized void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public synchronized void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    /** A hit goes out only when neither a dry run nor the user's opt-out holds it back. */
    synchronized boolean isSending() {
        return !mDryRun && !mAppOptOut;
    }

    public Logger getLogger() {
        return mLogger;
    }
}

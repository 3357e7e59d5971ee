/*
 * Stand-in for the Google Analytics v3 SDK's Tracker (see GoogleAnalytics): send() writes the hit
 * to the log under the tag "GAv3" instead of sending it to the analytics service, unless a dry run
 * or the opt-out holds it back.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    public static final String TAG = "GAv3";

    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        if (mAnalytics.isSending())
            Log.i(TAG, "hit " + mTrackingId + " " + new TreeMap<String, String>(params));
    }
}

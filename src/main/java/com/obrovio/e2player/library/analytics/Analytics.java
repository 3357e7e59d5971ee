/*
 * Sets up a Google Analytics tracker once and reports screen views through it. Callers use the
 * shared object from getInstance and must call initialize before sendScreen has any effect. Until
 * then, or when the stored "analytics" preference is anything other than "1", the tracker stays
 * null and screen reports are dropped without error. When analytics is enabled, initialize also
 * installs a crash reporter ahead of the existing uncaught-exception handler.
 */
package com.obrovio.e2player.library.analytics;

import android.content.Context;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.obrovio.e2player.library.E2PlayerApplication;
import com.obrovio.e2player.library.database.Database;

public class Analytics {
    private static final boolean GA_IS_DRY_RUN = false;              // If true, hits will not be sent to Google.
    private static final int GA_DISPATCH_PERIOD = 30;                // Dispatch period in seconds.
    private static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.ERROR;          // Set the logging verbosity level.

    private Tracker mTracker = null;
    private GoogleAnalytics mGoogleAnalytics = null;

    private static Analytics mInstance = null;

    protected Analytics() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Analytics getInstance()
    {
        if( mInstance == null) {
            mInstance = new Analytics();
        }

        return mInstance;
    }

    public void initialize(Context context) {
        Database db = new Database(context);
        // A missing preference falls back to "1", so analytics is on unless another value has been
        // stored.
        String analytics = db.getPreference("analytics", "1");
        if (analytics.equals("1")) {
            mGoogleAnalytics = GoogleAnalytics.getInstance(context);
            mTracker = mGoogleAnalytics.getTracker(E2PlayerApplication.getGoogleAnalyticsId());
            GAServiceManager.getInstance().setLocalDispatchPeriod(GA_DISPATCH_PERIOD);
            mGoogleAnalytics.setDryRun(GA_IS_DRY_RUN);
            mGoogleAnalytics.getLogger().setLogLevel(GA_LOG_VERBOSITY);
            mGoogleAnalytics.setAppOptOut(false);
            mGoogleAnalytics.setDefaultTracker(mTracker);
            // The reporter is given the previous default handler, so a crash is sent as a hit and
            // then still passed on to that handler.
            Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
                    mTracker,GAServiceManager.getInstance(),
                    Thread.getDefaultUncaughtExceptionHandler(),
                    context
            );
            Thread.setDefaultUncaughtExceptionHandler(myHandler);
        }
	}

	/**
	 * The name goes into the hit under the "&cd" key on an app-view hit.
	 */
	public void sendScreen(String screen) {
        if (mTracker != null) {
            mTracker.send(MapBuilder.createAppView().set("&cd", screen).build());
        }
	}
}

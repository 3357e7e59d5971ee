/*
 * Stand-in for the Google Analytics v3 SDK's Logger (see GoogleAnalytics): the log level only.
 */
package com.google.analytics.tracking.android;

public interface Logger {
    enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

    void setLogLevel(LogLevel level);
}

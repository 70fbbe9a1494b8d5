/*
 * Stand-in for Google Analytics' logger (see GoogleAnalytics): holds the level it is given.
 */
package com.google.android.gms.analytics;

public class Logger {

    private int logLevel;

    public void setLogLevel(int level) {
        this.logLevel = level;
    }
}

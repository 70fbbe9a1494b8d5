/*
 * Stand-in for Google Analytics (play-services-analytics does not resolve): no hit leaves the
 * device. Trackers keep the hits they are sent (Tracker.getHits) and log them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /** A tracker configured from an XML resource; the resource id names it. */
    public Tracker newTracker(int configResId) {
        return new Tracker("xml:" + configResId);
    }
}

/*
 * Application object that creates one Google Analytics tracker from its XML configuration on first
 * request and returns that same tracker on every later call; synchronization keeps concurrent
 * first calls from making two.
 */
package com.velbevik;

import android.app.Application;

import com.aruba.guide.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the one analytics tracker that screens report through.
 */
public class MtripApplication extends Application {
    private Tracker tracker;

    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    /**
     * Same tracker as getDefaultTracker.
     */
    public Tracker getTracker() {
        return getDefaultTracker();
    }
}

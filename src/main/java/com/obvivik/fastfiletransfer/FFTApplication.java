/*
 * Lazily creates one Tracker on the first getTracker call and returns that same one afterwards;
 * the method is synchronized, so two threads calling it first cannot each create one.
 */
package com.obvivik.fastfiletransfer;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application; hands out the one analytics tracker.
 */
public class FFTApplication extends Application {

    private Tracker tracker;

    public synchronized Tracker getTracker() {
        if (tracker == null)
            tracker = new Tracker();
        return tracker;
    }
}

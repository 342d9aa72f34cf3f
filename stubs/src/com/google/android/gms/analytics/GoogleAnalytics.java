/*
 * Stand-in for the analytics library (a service that is not rebuilt here): hands out trackers that send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    /** @param configResId the tracker's XML configuration, not read here */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}

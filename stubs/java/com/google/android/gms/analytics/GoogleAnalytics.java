// Plain stand-in for com.google.android.gms.analytics.GoogleAnalytics (an analytics service;
// play-services-analytics-impl is not served by the registry and the service is not rebuilt).
// Written from its caller DealbunnyApplication: nothing is recorded or dispatched.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}

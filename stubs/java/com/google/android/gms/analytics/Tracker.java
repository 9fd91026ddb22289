// Plain stand-in for com.google.android.gms.analytics.Tracker (see GoogleAnalytics in this folder).
// Written from its caller DealbunnyApplication: the settings are accepted and nothing is tracked.
package com.google.android.gms.analytics;

public class Tracker {
    Tracker() {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }
}

// Plain stand-in for com.google.firebase.analytics.FirebaseAnalytics (an analytics service). The
// served firebase-analytics is AndroidX-based and cannot run beside the support library in this
// build; the service is not rebuilt. Written from its caller MainActivity: nothing is recorded.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }
}

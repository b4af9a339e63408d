/*
 * Stand-in for the analytics tracker: an analytics service can't be had here, so the session
 * calls do nothing and nothing is sent.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static GoogleAnalyticsTracker sInstance;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (sInstance == null)
            sInstance = new GoogleAnalyticsTracker();
        return sInstance;
    }

    public void startNewSession(String accountId, Context context) {
    }

    public void stopSession() {
    }
}

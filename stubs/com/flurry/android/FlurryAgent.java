/*
 * Stand-in for the Flurry analytics agent: an analytics service can't be had here, so nothing is
 * sent.
 */
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}

/*
 * Writes each screen-view event to the Android log as an info line under one fixed tag.
 */
package com.zenveno.carwebguru.analytics;

import android.util.Log;

/**
 * Wrapper of the analytics service. The service itself is not part of the app any more, so every
 * event is only written to the log.
 */
public class Analytics {

    private static final String TAG = "CWG-Analytics";

    public static void trackScreen(String screenName) {
        Log.i(TAG, "screen: " + screenName);
    }
}

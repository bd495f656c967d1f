/*
 * Diagnostic check that asks the connectivity service for the active network and reports pass or
 * failure through the base test's message setters.
 */
package com.zenveno.carwebguru.tests.cases;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Id 2: a network connection is up.
 */
public class NetworkTest extends BaseTest {
    public NetworkTest(Context context, Activity activity) {
        super(context, activity, 2, "Network", "Network connection");
    }

    @Override
    protected void check() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both end as null, so the one else branch
        // covers both.
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();

        if (info != null && info.isConnected()) {
            setSuccessMessage("Connected");
        } else {
            setError("No network connection");
        }
    }
}

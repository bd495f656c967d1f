/*
 * Asks the connectivity service for the active network and its capabilities, and passes when the
 * internet capability is present. No network request is made.
 */
package com.zenveno.carwebguru.tests.cases;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Id 9 (API 23+): the active network offers internet access.
 */
public class ConnectivityTest extends BaseTest {
    public ConnectivityTest(Context context, Activity activity) {
        super(context, activity, 9, "Connectivity", "Internet access");
    }

    @Override
    protected void check() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each step guards against a null from the step before, so a missing service, no active
        // network or no capabilities all end in the failure branch.
        Network network = (cm == null) ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = (network == null) ? null : cm.getNetworkCapabilities(network);

        // NET_CAPABILITY_INTERNET only says the network is meant to reach the internet; it does
        // not mean that reachability was validated.
        if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            setSuccessMessage("Internet available");
        } else {
            setError("No internet access");
        }
    }
}

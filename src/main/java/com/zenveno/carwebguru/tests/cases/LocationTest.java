/*
 * Asks whether the GPS or the network location provider is enabled, and passes if either one is.
 */
package com.zenveno.carwebguru.tests.cases;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

/**
 * Id 10: location is switched on (GPS or network provider enabled).
 */
public class LocationTest extends BaseTest {
    public LocationTest(Context context, Activity activity) {
        super(context, activity, 10, "Location", "Location service");
    }

    @Override
    protected void check() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Either provider is enough: GPS off with network on still passes. A null location service
        // fails.
        if (lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            setSuccessMessage("Location enabled");
        } else {
            setError("Location is off");
        }
    }
}

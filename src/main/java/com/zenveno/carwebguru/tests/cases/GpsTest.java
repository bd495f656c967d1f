/*
 * Passes when the location manager lists a GPS provider at all, enabled or not. Whether location
 * is switched on is checked in LocationTest.
 */
package com.zenveno.carwebguru.tests.cases;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

/**
 * Id 6: the device has a GPS location provider.
 */
public class GpsTest extends BaseTest {
    public GpsTest(Context context, Activity activity) {
        super(context, activity, 6, "Gps", "GPS receiver");
    }

    @Override
    protected void check() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // getAllProviders includes disabled providers, so this tests only that GPS is present.
        if (lm != null && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            setSuccessMessage("GPS found");
        } else {
            setError("No GPS receiver");
        }
    }
}

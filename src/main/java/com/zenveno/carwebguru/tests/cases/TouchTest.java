/*
 * Asks the package manager whether the touchscreen feature is declared and reports the answer.
 */
package com.zenveno.carwebguru.tests.cases;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Id 4: the device has a touchscreen.
 */
public class TouchTest extends BaseTest {
    public TouchTest(Context context, Activity activity) {
        super(context, activity, 4, "Touch", "Touchscreen");
    }

    @Override
    protected void check() {
        // The answer comes from the features the system declares, not from probing the hardware.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            setSuccessMessage("Touchscreen found");
        } else {
            setError("No touchscreen");
        }
    }
}

/*
 * Reads the display metrics of the context's resources and reports the pixel size and density.
 */
package com.zenveno.carwebguru.tests.cases;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Id 1, the last check: the display size is known.
 */
public class DisplayTest extends BaseTest {
    public DisplayTest(Context context, Activity activity) {
        super(context, activity, 1, "Display", "Display");
    }

    @Override
    protected void check() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        if (dm.widthPixels > 0 && dm.heightPixels > 0) {
            // Example: a 1920 by 1080 screen at 320 dpi reports "1920 x 1080, 320 dpi". A zero in
            // either dimension fails.
            setSuccessMessage(dm.widthPixels + " x " + dm.heightPixels + ", " + dm.densityDpi + " dpi");
        } else {
            setError("Display size unknown");
        }
    }
}

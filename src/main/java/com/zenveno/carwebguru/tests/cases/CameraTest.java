/*
 * Checks the package manager's feature flag for a camera on any side. No camera is opened.
 */
package com.zenveno.carwebguru.tests.cases;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Id 5: the device has a camera (any side).
 */
public class CameraTest extends BaseTest {
    public CameraTest(Context context, Activity activity) {
        super(context, activity, 5, "Camera", "Camera");
    }

    @Override
    protected void check() {
        // FEATURE_CAMERA_ANY covers any facing, so a device with only a front or external camera
        // passes.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            setSuccessMessage("Camera found");
        } else {
            setError("No camera");
        }
    }
}

/*
 * Passes when the sensor service exists and offers a default accelerometer, and fails otherwise.
 */
package com.zenveno.carwebguru.tests.cases;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * Id 15: the device has an accelerometer.
 */
public class SensorTest extends BaseTest {
    public SensorTest(Context context, Activity activity) {
        super(context, activity, 15, "Sensor", "Accelerometer");
    }

    @Override
    protected void check() {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // getDefaultSensor returns null when the device has no sensor of that type; checking sm
        // first keeps a missing service from throwing.
        if (sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            setSuccessMessage("Accelerometer found");
        } else {
            setError("No accelerometer");
        }
    }
}

/*
 * Passes when the platform returns a default Bluetooth adapter, whether or not it is switched on.
 */
package com.zenveno.carwebguru.tests.cases;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * Id 11: the device has a Bluetooth adapter.
 */
public class BluetoothTest extends BaseTest {
    public BluetoothTest(Context context, Activity activity) {
        super(context, activity, 11, "Bluetooth", "Bluetooth");
    }

    @Override
    protected void check() {
        // getDefaultAdapter returns null on hardware without Bluetooth. Whether the adapter is
        // enabled is not checked.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            setSuccessMessage("Bluetooth found");
        } else {
            setError("No Bluetooth adapter");
        }
    }
}

/*
 * Compares the external storage state with the mounted state and reports the outcome.
 */
package com.zenveno.carwebguru.tests.cases;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

/**
 * Id 12: external storage is mounted for writing.
 */
public class StorageTest extends BaseTest {
    public StorageTest(Context context, Activity activity) {
        super(context, activity, 12, "Storage", "External storage");
    }

    @Override
    protected void check() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED means read and write; a read-only or removed medium fails, and its
        // state text is shown in the error.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            setSuccessMessage("Storage writable");
        } else {
            setError("Storage not writable: " + state);
        }
    }
}

/*
 * A check that passes at once with the detail OK, under id 8.
 */
package com.zenveno.carwebguru.tests.cases;

import android.app.Activity;
import android.content.Context;

/**
 * Any id without a check of its own (8 is the one left free): passes.
 */
public class GenericTest extends BaseTest {
    public GenericTest(Context context, Activity activity) {
        super(context, activity, 8, "Generic", "Generic test");
    }

    @Override
    protected void check() {
        // Reports success directly, and nothing here can throw.
        setSuccessMessage("OK");
    }
}

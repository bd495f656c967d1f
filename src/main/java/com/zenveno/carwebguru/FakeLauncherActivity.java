/*
 * Closes itself the moment it is created, so picking it from the home chooser shows no screen of
 * its own.
 */
package com.zenveno.carwebguru;

import android.app.Activity;
import android.os.Bundle;

/**
 * A second HOME candidate, disabled in the manifest. OptionsNewActivity enables it for a moment
 * so that the system shows the home chooser; when picked, it just closes.
 */
public class FakeLauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

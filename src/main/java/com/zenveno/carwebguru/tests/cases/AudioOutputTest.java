/*
 * Passes or fails on the audio output feature flag from the package manager; no sound is played.
 */
package com.zenveno.carwebguru.tests.cases;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Id 3: the device has an audio output.
 */
public class AudioOutputTest extends BaseTest {
    public AudioOutputTest(Context context, Activity activity) {
        super(context, activity, 3, "AudioOutput", "Audio output");
    }

    @Override
    protected void check() {
        // A yes or no feature query, so the check finishes at once and always ends in exactly one
        // of the two calls.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) {
            setSuccessMessage("Audio output found");
        } else {
            setError("No audio output");
        }
    }
}

/*
 * Reads the music stream's current volume from the audio service and passes only when it is above
 * zero.
 */
package com.zenveno.carwebguru.tests.cases;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * Id 13: the media volume is above zero, so speech and sounds can be heard.
 */
public class SoundTest extends BaseTest {
    public SoundTest(Context context, Activity activity) {
        super(context, activity, 13, "Sound", "Media volume");
    }

    @Override
    protected void check() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (volume > 0) {
            // The message gives the level against the stream's maximum, e.g. "Volume 7 of 15"; the
            // maximum differs between devices.
            setSuccessMessage("Volume " + volume + " of " + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        } else {
            setError("Media volume is off");
        }
    }
}

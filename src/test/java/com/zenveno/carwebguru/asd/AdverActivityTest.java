/*
 * Drives the ad screen: each of the two ad buttons first makes the progress view visible, and it
 * hides again once the main looper has run what the click posted. A repeat request keeps the
 * spinner hidden from the start, and a long press on the log label empties it.
 */
package com.zenveno.carwebguru.asd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenveno.carwebguru.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdverActivityTest {

    @Test
    public void adsLoadShowAndLogClears() {
        AdverActivity activity = Robolectric.buildActivity(AdverActivity.class).setup().get();
        View progress = activity.findViewById(R.id.progressAds);
        assertEquals(View.GONE, progress.getVisibility());

        // first request: the spinner waits for the load, the ad shows and closes
        for (int button : new int[]{R.id.btnAppodealInterstitial, R.id.btnAppodealVideo}) {
            activity.findViewById(button).performClick();
            assertEquals(View.VISIBLE, progress.getVisibility());
            // Idling runs everything the click posted to the main looper, so the spinner is only
            // expected gone after this call.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, progress.getVisibility());
        }

        // an ad already cached is shown at once
        activity.findViewById(R.id.btnAppodealInterstitial).performClick();
        assertEquals(View.GONE, progress.getVisibility());

        TextView log = activity.findViewById(R.id.lblLog);
        // The label is filled by hand so that the long press has text to clear.
        log.setText("onInterstitialShown");
        log.performLongClick();
        assertEquals("", log.getText().toString());
    }
}

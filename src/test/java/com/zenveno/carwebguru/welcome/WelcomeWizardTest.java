/*
 * Runs WelcomeActivity on the AppIntro buttons. The first test clicks Next through seven slides,
 * recording each title and checking which of Skip, Next and Done show, then expects Done to finish
 * the activity. The second expects Skip on the first slide to finish it.
 */
package com.zenveno.carwebguru.welcome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zenveno.carwebguru.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeWizardTest {

    private static String title(WelcomeActivity activity) {
        return ((TextView) activity.findViewById(R.id.introTitle)).getText().toString();
    }

    private static boolean shown(WelcomeActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void pagesThroughSevenSlidesAndDoneCloses() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        String[] titles = new String[7];
        for (int i = 0; i < 7; i++) {
            titles[i] = title(activity);
            // wizard mode: Skip only on the first slide; Next until the last, then Done
            assertEquals(i == 0, shown(activity, R.id.btnSkip));
            assertEquals(i < 6, shown(activity, R.id.btnNext));
            assertEquals(i == 6, shown(activity, R.id.btnDone));
            // Next is clicked only before the last slide, where it is hidden and Done shows
            // instead.
            if (i < 6) activity.findViewById(R.id.btnNext).performClick();
        }
        // The slides run pages 0, 4, 1 and 2, then three fixed titles, so their order does not
        // follow the resource numbers.
        assertArrayEquals(new String[]{
                activity.getString(R.string.welcome_page_0_title), activity.getString(R.string.welcome_page_4_title),
                activity.getString(R.string.welcome_page_1_title), activity.getString(R.string.welcome_page_2_title),
                "Buttons", "Tools", "All set"}, titles);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btnDone).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipOnFirstSlideCloses() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        activity.findViewById(R.id.btnSkip).performClick();
        assertTrue(activity.isFinishing());
    }
}

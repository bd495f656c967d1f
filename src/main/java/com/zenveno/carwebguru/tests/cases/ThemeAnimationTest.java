/*
 * Registers the theme and animation test under id 14 with a check that does nothing.
 */
package com.zenveno.carwebguru.tests.cases;

import android.app.Activity;
import android.content.Context;

/**
 * Id 14: theme and animation. It only reports started; the screen then shows the theme preview
 * and sets the result itself.
 */
public class ThemeAnimationTest extends BaseTest {
    public ThemeAnimationTest(Context context, Activity activity) {
        super(context, activity, 14, "ThemeAnimation", "Theme, Animation");
    }

    /**
     * Nothing runs here; neither setter is called.
     */
    @Override
    protected void check() {
    }
}

/*
 * Holds a fixed palette of six opaque colours, indexed from zero; welcome slides use entry 0.
 */
package y8;

import android.graphics.Color;

/** Slide background colours, dark enough for white text. */
public class Colors {

    public static final int[] colors = {
            Color.rgb(38, 50, 56), Color.rgb(0, 105, 92), Color.rgb(21, 101, 192),
            Color.rgb(106, 27, 154), Color.rgb(191, 54, 12), Color.rgb(46, 125, 50)
    };
}

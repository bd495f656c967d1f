/*
 * Each helper looks the view up by id in the given activity and returns quietly when the view is
 * absent or of the wrong kind.
 */
package com.zenveno.carwebguru.utils;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/**
 * Small helpers for the views of an activity, found by id. A missing view is skipped.
 */
public class ViewUtils {

    /** Shows the view, or hides it: GONE when gone is true, else INVISIBLE. */
    public static void setVisible(int id, Activity activity, boolean visible, boolean gone) {
        View view = activity.findViewById(id);
        if (view == null) return;
        view.setVisibility(visible ? View.VISIBLE : (gone ? View.GONE : View.INVISIBLE));
    }

    /** Sets the text of a TextView (or Button). */
    public static void setText(int id, Activity activity, String text) {
        View view = activity.findViewById(id);
        // Button extends TextView, so buttons pass this test; a null view fails instanceof and is
        // skipped.
        if (view instanceof TextView) ((TextView) view).setText(text);
    }

    /** Shows an icon glyph of the icon font on a button. */
    public static void setButtonIcon(int id, Activity activity, Typeface font, String glyph) {
        View view = activity.findViewById(id);
        // The glyph only shows as an icon when font contains it; with another typeface the raw
        // character appears.
        if (!(view instanceof TextView)) return;
        ((TextView) view).setTypeface(font);
        ((TextView) view).setText(glyph);
    }
}

/*
 * Asks the PackageManager for an installed app's label and icon and keeps them with a line of
 * description. getIcon turns the stored Drawable into a Bitmap, either by returning the drawable's
 * own bitmap or by drawing it onto a new one. Until load succeeds, getTitle returns the
 * constructor's title and getIcon returns null.
 */
package com.zenveno.carwebguru.dialogs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Describes one installed app - its name, a line of description and its icon - for the rows that
 * show a picked app, such as the launcher row of the options screen.
 */
public class PickerDialog {
    private final Context context;
    private String title;
    private String description = "";
    private Drawable icon = null;

    /**
     * title is shown until an app is loaded.
     */
    public PickerDialog(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    /**
     * Loads the app's name and icon. The description is the given text or, when that is empty,
     * the package name. Returns false when the package is not installed.
     */
    public boolean load(String packageName, String descr) {
        // The description is set before the lookup. If load then returns false, the description
        // has still changed, while the title and icon keep their earlier values.
        description = (descr == null || descr.isEmpty()) ? packageName : descr;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            title = pm.getApplicationLabel(info).toString();
            icon = pm.getApplicationIcon(info);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The icon as a bitmap, 48 px when small; null when no app is loaded.
     */
    public Bitmap getIcon(boolean small) {
        if (icon == null) return null;
        // Full-size requests return the BitmapDrawable's own bitmap object. Other drawables, and
        // every small request, are drawn onto a new ARGB_8888 bitmap.
        if (!small && icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            return ((BitmapDrawable) icon).getBitmap();
        }

        // A drawable with no intrinsic size reports -1 and falls back to 96 px. A small request is
        // always 48x48 px, whatever the icon's shape.
        int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 96;
        int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 96;
        if (small) {
            w = 48;
            h = 48;
        }
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        // The bounds make the drawable fill the whole w×h bitmap, and they remain set on the
        // stored drawable afterwards.
        icon.setBounds(0, 0, w, h);
        icon.draw(canvas);
        return b;
    }
}

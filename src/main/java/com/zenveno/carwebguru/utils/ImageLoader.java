/*
 * Both loaders shrink the bitmap to at most 48 pixels on its longer side when small is set.
 * loadLogo always returns a bitmap and falls back to a drawn placeholder, while loadFile returns
 * null on any failure.
 */
package com.zenveno.carwebguru.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zenveno.carwebguru.AppConfig;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Loads vehicle logos: built-in ones from the assets by manufacturer ID, custom ones from image
 * files. A manufacturer without art gets a plain round placeholder in a colour of its own.
 */
public class ImageLoader {
    private static final int LOGO_SIZE = 128;
    private static final int SMALL_SIZE = 48;

    /**
     * Asset path of a manufacturer's logo. ID 0 is the default logo.
     */
    public static String logoPath(int manufId) {
        return "logos/" + manufId + ".png";
    }

    public static Bitmap loadLogo(Context context, int manufId, boolean small) {
        Bitmap b = null;
        try {
            // Any failure to open or decode, including a missing asset, leaves b null and leads to
            // the placeholder.
            InputStream in = context.getAssets().open(logoPath(manufId));
            b = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception ignored) {
            // no art for this manufacturer
        }

        if (b == null) {
            b = placeholder(manufId);
        }

        return small ? scale(b) : b;
    }

    /**
     * Reads an image file; null when the file can not be decoded.
     */
    public static Bitmap loadFile(String path, boolean small) {
        if (path == null || path.isEmpty()) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding at a quarter of the width and height saves memory before scale() finishes the
        // job; e.g. a 1000x800 file decodes at 250x200 and ends at 48x38.
        if (small) options.inSampleSize = 4;
        Bitmap b = null;
        try (InputStream in = new FileInputStream(path)) {
            b = BitmapFactory.decodeStream(in, null, options);
        } catch (Exception ignored) {
            // no such file
        }
        if (b == null) return null;

        return small ? scale(b) : b;
    }

    private static Bitmap placeholder(int manufId) {
        int color = Color.GRAY;
        // IDs above 0 pick a theme colour by remainder, so the same ID always gets the same
        // colour; 0 and negative IDs stay gray.
        if (manufId > 0) color = AppConfig.themeColors[manufId % AppConfig.themeColors.length];

        Bitmap b = Bitmap.createBitmap(LOGO_SIZE, LOGO_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // The radius is 2 short of half the size, which leaves a margin so the anti-aliased edge
        // stays inside the bitmap.
        canvas.drawCircle(LOGO_SIZE / 2f, LOGO_SIZE / 2f, LOGO_SIZE / 2f - 2, paint);
        return b;
    }

    private static Bitmap scale(Bitmap b) {
        if (b.getWidth() <= SMALL_SIZE && b.getHeight() <= SMALL_SIZE) return b;
        // Makes the longer side 48 and keeps the aspect ratio, e.g. 128x64 gives k = 0.375 and
        // 48x24. max(1, ...) keeps a very thin image at least one pixel wide.
        float k = (float) SMALL_SIZE / Math.max(b.getWidth(), b.getHeight());
        return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * k)),
                Math.max(1, Math.round(b.getHeight() * k)), true);
    }
}

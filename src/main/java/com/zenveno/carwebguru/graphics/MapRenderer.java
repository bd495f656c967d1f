/*
 * Produces a new bitmap of a recorded track. render first reads every usable row into latitude,
 * longitude and speed triples, then finds their bounding box and fits it into the bitmap with a
 * margin, using one scale for both axes. It then draws the first point as a dot and each later
 * point as a line from the previous one. With no usable rows it returns the bitmap filled with the
 * background only.
 */
package com.zenveno.carwebguru.graphics;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zenveno.carwebguru.utils.DialogUtils;

import java.util.ArrayList;

/**
 * Draws a track from a cursor over the points table (latitude, longitude, speedMS) into a bitmap:
 * the track is scaled to fit, each stretch coloured by its speed, on a dark ground. Points with a
 * zero coordinate are skipped. The cursor is consumed and closed.
 */
public class MapRenderer {

    public static final int BACKGROUND_COLOR = Color.rgb(16, 18, 22);

    /**
     * Screen density, used to turn the margin, line width and dot radius from dp into pixels.
     */
    private float density = 1f;

    public MapRenderer(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public Bitmap render(int width, int height, Cursor cursor) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BACKGROUND_COLOR);

        ArrayList<double[]> points = new ArrayList<double[]>();

        int colLatitude = cursor.getColumnIndex("latitude");
        int colLongitude = cursor.getColumnIndex("longitude");
        int colSpeed = cursor.getColumnIndex("speedMS");

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                double lat = cursor.getDouble(colLatitude);
                double lon = cursor.getDouble(colLongitude);
                // Rows with either coordinate exactly 0 are dropped, so they never stretch the
                // bounding box.
                if ((lat != 0) && (lon != 0)) {
                    points.add(new double[]{lat, lon, cursor.getFloat(colSpeed)});
                }
                cursor.moveToNext();
            }
        }
        // Closed here, so callers must not use the cursor after render returns.
        cursor.close();

        if (points.size() == 0) return bitmap;

        double minLat = points.get(0)[0], maxLat = minLat;
        double minLon = points.get(0)[1], maxLon = minLon;
        for (double[] p : points) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLon = Math.min(minLon, p[1]);
            maxLon = Math.max(maxLon, p[1]);
        }

        // a degree of longitude is shorter than a degree of latitude away from the equator
        double lonFactor = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        // The longitude span is shrunk by the cosine of the middle latitude so that both axes use
        // the same ground distance: at 60° a degree of longitude counts as half.
        double spanX = (maxLon - minLon) * lonFactor;
        double spanY = maxLat - minLat;

        float margin = 16 * density;
        // One scale for both axes keeps the track's shape. The 1e-9 floor avoids dividing by zero
        // when all points share a latitude or longitude, as with a single point. Example: 1000x500
        // px at density 1, spanX 0.02 and spanY 0.01 give 968/0.02 = 48400 and 468/0.01 = 46800,
        // so 46800 is used.
        double scale = Math.min((width - 2 * margin) / Math.max(spanX, 1e-9), (height - 2 * margin) / Math.max(spanY, 1e-9));
        // The offsets centre the scaled track, so the axis that does not limit the scale gets the
        // extra room on both sides.
        float offsetX = (float) ((width - spanX * scale) / 2);
        float offsetY = (float) ((height - spanY * scale) / 2);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(4 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);

        float prevX = 0;
        float prevY = 0;
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            // Screen x grows with longitude. The y on the next line is flipped because screen y
            // grows downward while latitude grows northward.
            float x = offsetX + (float) ((p[1] - minLon) * lonFactor * scale);
            // north is up
            float y = height - offsetY - (float) ((p[0] - minLat) * scale);

            // Each segment takes the colour that DialogUtils.speedColor gives for the speed at its
            // end point.
            paint.setColor(DialogUtils.speedColor((float) p[2]));
            // The first point has no predecessor, so it is marked with a dot of 4 dp radius. prevX
            // and prevY only matter from the second point on.
            if (i == 0) {
                canvas.drawCircle(x, y, 4 * density, paint);
            } else {
                canvas.drawLine(prevX, prevY, x, y, paint);
            }
            prevX = x;
            prevY = y;
        }

        return bitmap;
    }
}

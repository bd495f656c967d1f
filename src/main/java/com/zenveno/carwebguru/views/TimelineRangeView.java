/*
 * Holds points in two parallel lists, filled through clearPoints and addPoint, and onDraw draws
 * them scaled to the view size. Neither method calls invalidate, so the caller requests a redraw
 * after changing the points.
 */
package com.zenveno.carwebguru.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A day's timeline: one bar per stored point at its time of day (00:00 at the left, 24:00 at the
 * right), as high as its speed against the fastest point of the day, over a grid of 6-hour marks.
 */
public class TimelineRangeView extends View {

    /**
     * The same index in both lists is one point; addPoint appends to both, so they stay the same
     * length.
     */
    private final ArrayList<Long> stamps = new ArrayList<Long>();
    private final ArrayList<Double> speeds = new ArrayList<Double>();

    private final Paint gridPaint = new Paint();
    private final Paint barPaint = new Paint();

    public TimelineRangeView(Context context) {
        this(context, null);
    }

    public TimelineRangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint.setColor(Color.rgb(70, 70, 80));
        barPaint.setColor(Color.rgb(0, 188, 212));
        // The stroke is 2 dp, turned into pixels by the screen density.
        barPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void clearPoints() {
        stamps.clear();
        speeds.clear();
    }

    public void addPoint(long stamp, double speed) {
        stamps.add(stamp);
        speeds.add(speed);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        for (int h = 0; h <= 24; h += 6) {
            // Draws five lines at hours 0, 6, 12, 18 and 24; at a width of 480 they fall at 0,
            // 120, 240, 360 and 480.
            float x = width * h / 24f;
            canvas.drawLine(x, 0, x, height, gridPaint);
        }

        if (stamps.isEmpty()) return;

        // the day is the one of the earliest point
        long first = stamps.get(0);
        double maxSpeed = 0;
        for (int i = 0; i < stamps.size(); i++) {
            first = Math.min(first, stamps.get(i));
            maxSpeed = Math.max(maxSpeed, speeds.get(i));
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(first);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long dayStart = c.getTimeInMillis();

        for (int i = 0; i < stamps.size(); i++) {
            // The offset from midnight as a fraction of a day, e.g. a point at 06:00 lands at a
            // quarter of the width.
            float x = width * (stamps.get(i) - dayStart) / (24f * 60 * 60 * 1000);
            // a standing point still shows as a short mark
            float barHeight = maxSpeed > 0 ? (float) (height * speeds.get(i) / maxSpeed) : 0;
            // Heights scale against the fastest point, e.g. speeds 10 and 20 in a 200-pixel view
            // give bars of 100 and 200, drawn up from the bottom edge.
            canvas.drawLine(x, height, x, height - Math.max(barHeight, 2), barPaint);
        }
    }
}

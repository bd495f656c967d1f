/*
 * Turns a growing odometer reading in metres into a count of completed 1000 m steps. start and
 * count have setters so callers can set them back to earlier values.
 */
package com.zenveno.carwebguru.gps;

/**
 * Counts whole circles of CIRCLE_METERS driven on the odometer. start is the odometer value (m)
 * where the current circle began, count the circles completed.
 */
public class DistanceCircle {

    static final float CIRCLE_METERS = 1000;

    private float start = 0;
    private float count = 0;

    public void update(long totalDistance) {
        // A first reading, or an odometer set below the circle start, begins a new circle there.
        if (start == 0 || totalDistance < start) start = totalDistance;
        // A loop rather than a single step, so a large jump counts every circle passed: with start
        // 1000 and a reading of 3500, it runs twice, leaving start 3000 and count up by 2.
        while (totalDistance - start >= CIRCLE_METERS) {
            start += CIRCLE_METERS;
            count++;
        }
    }

    public float getStart() {
        return start;
    }

    public void setStart(float start) {
        this.start = start;
    }

    public float getCount() {
        return count;
    }

    public void setCount(float count) {
        this.count = count;
    }
}

/*
 * Fed one speed and step distance per location update, it adds up the odometer and trip distance,
 * keeps the best speed and whether the car moves, and times runs that start from a standstill.
 * Each run can set each of the three records at most once. The records are kept here and copied
 * into AppState.records.
 */
package com.zenveno.carwebguru;

import android.content.Context;
import android.os.SystemClock;

/**
 * Distances and records from the speed updates: the odometer (m), the distance since the service
 * started (m), the best speed (m/s), and the best times (s) from a standstill to 60 km/h, to
 * 100 km/h and over a quarter mile. It also knows whether the car moves and for how long it has
 * been moving or standing.
 */
public class TripTracker {

    static final float QUARTER_MILE = 402.336f; // metres

    /**
     * A best time: a shorter time replaces it, force sets it as given (0 clears it).
     */
    public static class Record {
        public float value = 0;

        public void set(float time, boolean force) {
            // A value of 0 means unset, so the first time always sets it.
            if (force || value == 0 || time < value) value = time;
        }
    }

    public long totalDistance = 0;
    public float distance = 0;
    public float bestSpeed = 0;
    public boolean moving = false;

    public final Record best14 = new Record();
    public final Record best60 = new Record();
    public final Record best100 = new Record();

    private float restMeters = 0;
    /**
     * Start of the current moving or standing state on the elapsedRealtime clock.
     */
    private long stateSince = SystemClock.elapsedRealtime();

    // the current run from a standstill: its start (0 = no run) and distance
    private long runStart = 0;
    private float runDistance = 0;
    private boolean done14, done60, done100;

    public TripTracker(Context context) {
    }

    public void onSpeedUpdate(float speed, float stepDistance) {
        long now = SystemClock.elapsedRealtime();

        // The odometer counts whole metres; the rest waits for the next step.
        restMeters += stepDistance;
        // e.g. a rest of 0.7 m and a step of 0.6 m give 1 m on the odometer and keep 0.3 m.
        long whole = (long) restMeters;
        totalDistance += whole;
        restMeters -= whole;
        distance += stepDistance;

        if (speed > bestSpeed) bestSpeed = speed;

        boolean nowMoving = speed > AppConfig.MIN_SPEED;
        if (nowMoving != moving) {
            moving = nowMoving;
            stateSince = now;
        }

        // Every standing tick restarts the run, so a run is timed from the last standstill tick.
        if (!moving) {
            // standing: the next run starts from here
            runStart = now;
            runDistance = 0;
            done14 = done60 = done100 = false;
            return;
        }
        // No run exists until the car has been seen standing, e.g. when tracking starts while
        // already moving.
        if (runStart == 0) return;

        // Rounded to tenths: 5432 ms gives 54.32, rounds to 54, then 5.4 s.
        float seconds = Math.round((now - runStart) / 100f) / 10f;
        runDistance += stepDistance;
        // Converts m/s to km/h, so 60 km/h is about 16.7 m/s.
        float kmh = speed * 3.6f;
        if (!done60 && kmh >= 60) {
            done60 = true;
            best60.set(seconds, false);
            AppState.records.best60 = best60.value;
        }
        if (!done100 && kmh >= 100) {
            done100 = true;
            best100.set(seconds, false);
            AppState.records.best100 = best100.value;
        }
        if (!done14 && runDistance >= QUARTER_MILE) {
            done14 = true;
            best14.set(seconds, false);
            AppState.records.best14 = best14.value;
        }
    }

    public float getMoveSeconds() {
        return moving ? (SystemClock.elapsedRealtime() - stateSince) / 1000f : 0;
    }

    public float getStopSeconds() {
        return moving ? 0 : (SystemClock.elapsedRealtime() - stateSince) / 1000f;
    }
}

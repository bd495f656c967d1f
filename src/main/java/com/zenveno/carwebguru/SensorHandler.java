/*
 * Counts a manually switched drive in AppState.stopTimer and mirrors it into AppState.counter
 * after each change. update runs once per location tick with the odometer reading, turns the
 * reading's growth into distance and files the tick as moving, parking or pause. The other methods
 * toggle, reset or pause the timer between ticks.
 */
package com.zenveno.carwebguru;

import android.os.SystemClock;

/**
 * The manual counter: a stopwatch of the drive that the user toggles (command 8) and resets
 * (command 9). While on, each location tick (a second) counts as moving, parking or, during a
 * break of 14 or 60 minutes (commands 6 and 7), pause, and the distance and speeds add up.
 * AppState.stopTimer holds what the service saves, AppState.counter what Options shows.
 */
public class SensorHandler {

    /**
     * Previous tick's odometer reading; -1 means none, so the first tick after start adds no
     * distance.
     */
    private long lastDistance = -1;
    private long breakEnd = 0;

    public void start() {
        lastDistance = -1;
        publish();
    }

    public void update(float speed, long totalDistance) {
        AppState.StopTimer timer = AppState.stopTimer;
        if (lastDistance < 0) lastDistance = totalDistance;
        // Taken on every tick, active or not, so distance driven while the counter is off is never
        // added later.
        float step = totalDistance - lastDistance;
        lastDistance = totalDistance;

        if (timer.active) {
            // A break ends on the first tick at or after breakEnd, and that tick already counts as
            // moving or parking.
            if (timer.paused && SystemClock.elapsedRealtime() >= breakEnd) timer.paused = false;
            if (timer.paused) {
                timer.pauseCount++;
            }
            else if (speed > AppConfig.MIN_SPEED) {
                timer.moveCount++;
                timer.distance += step;
                timer.maxSpeed = Math.max(timer.maxSpeed, speed);
                // Per moving tick, e.g. 300 m over 20 moving ticks gives 15.
                timer.averageSpeed = timer.distance / timer.moveCount;
            }
            else {
                timer.parkingCount++;
            }
        }
        publish();
    }

    public void updateIndicator() {
        AppState.stopTimer.active = !AppState.stopTimer.active;
        AppState.stopTimer.paused = false;
        AppState.stopTimer.action = System.currentTimeMillis();
        // Set only on the first switch-on after a reset, so toggling off and on keeps it.
        if (AppState.stopTimer.start == 0) AppState.stopTimer.start = AppState.stopTimer.action;
        publish();
    }

    public void startGyro() {
        AppState.StopTimer timer = AppState.stopTimer;
        timer.start = timer.action = System.currentTimeMillis();
        timer.paused = false;
        timer.distance = 0;
        timer.maxSpeed = 0;
        timer.averageSpeed = 0;
        timer.moveCount = 0;
        timer.parkingCount = 0;
        timer.pauseCount = 0;
        publish();
    }

    public void brake14() {
        takeBreak(14);
    }

    public void brake60() {
        takeBreak(60);
    }

    private void takeBreak(int minutes) {
        // Ignored while the counter is off; a second break replaces the first one's end instead of
        // adding to it.
        if (!AppState.stopTimer.active) return;
        AppState.stopTimer.paused = true;
        AppState.stopTimer.action = System.currentTimeMillis();
        breakEnd = SystemClock.elapsedRealtime() + minutes * 60000L;
    }

    private void publish() {
        AppState.StopTimer timer = AppState.stopTimer;
        AppState.counter.active = timer.active;
        AppState.counter.distance = timer.distance;
        AppState.counter.maxSpeed = timer.maxSpeed;
        AppState.counter.avgSpeed = timer.averageSpeed;
        AppState.counter.moveTime = timer.moveCount;
        AppState.counter.parkingTime = timer.parkingCount;
        AppState.counter.totalTime = timer.moveCount + timer.parkingCount + timer.pauseCount;
    }
}

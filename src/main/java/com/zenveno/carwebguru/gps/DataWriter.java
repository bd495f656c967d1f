/*
 * Two parallel fixed-size arrays share one write index, so each speed and battery pair always sits
 * in the same slot.
 */
package com.zenveno.carwebguru.gps;

/**
 * Keeps the latest samples of speed (m/s) and battery level (%), one per location tick, in a ring
 * of the given capacity: the oldest sample is overwritten first.
 */
public class DataWriter {

    private final float[] speeds;
    private final int[] batteries;
    private int next = 0;

    public DataWriter(int capacity) {
        speeds = new float[capacity];
        batteries = new int[capacity];
    }

    public void write(float speed, int battery) {
        speeds[next] = speed;
        batteries[next] = battery;
        // Wraps to 0 after the last slot: with capacity 3, writes go to slots 0, 1, 2, 0. A
        // capacity of 0 makes the first write throw.
        next = (next + 1) % speeds.length;
    }
}

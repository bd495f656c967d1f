/*
 * Mutable satellite counters held as public fields. init also clears availability, while reset
 * only zeroes the two counts.
 */
package com.zenveno.carwebguru.geo;

/**
 * Satellite counts from the GPS status: all seen, those used in the fix, and whether the GPS is
 * available.
 */
public class GpsSatelliteStats {

    public boolean available = false;
    public int used = 0;
    public int total = 0;

    public void init() {
        available = false;
        reset();
    }

    public void reset() {
        used = 0;
        total = 0;
    }
}

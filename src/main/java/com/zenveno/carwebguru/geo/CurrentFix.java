/*
 * Plain holder of the latest location values, written and read field by field by other code. Only
 * speed is private: it is stored in m/s and converted on each read.
 */
package com.zenveno.carwebguru.geo;

/**
 * The last accepted GPS fix: position, accuracy (m), altitude (m), bearing (degrees) and speed
 * (m/s), with the speed in km/h and mph.
 */
public class CurrentFix {

    public double latitude = 0;
    public double longitude = 0;
    public float accuracy = 0;
    public double altitude = 0;
    public float bearing = 0;

    private float speed = 0;

    public void setPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * 1 m/s is 3.6 km/h, so 10 m/s gives 36 km/h.
     */
    public float getSpeedKmh() {
        return speed * 3.6f;
    }

    /**
     * Converts metres per second to miles per hour: 10 m/s gives about 22.37 mph.
     */
    public float getSpeedMph() {
        return speed * 2.2369363f;
    }
}

/*
 * Each helper first converts with convertSpeed, or compares against 1000 m, and then formats. All
 * number formatting uses Locale.US, so the decimal mark is always a dot.
 */
package com.zenveno.carwebguru;

import java.util.Locale;

/**
 * Speeds (given in m/s) in the unit chosen by AppConfig.speedUnit (0 m/s, 1 km/h, 2 mph),
 * distances (given in metres) and times as shown texts.
 */
public class Formatter {

    public static float convertSpeed(float speedMS) {
        switch (AppConfig.speedUnit) {
            case 0:
                return speedMS;
            case 2:
                // Speed in m/s is multiplied by this factor to give mph, so 20 m/s gives about
                // 44.7 mph.
                return speedMS * 2.2369363f;
            default:
                // Unit 1 and any unknown unit code land here, so 20 m/s gives 72 km/h.
                return speedMS * 3.6f;
        }
    }

    public static String speedUnit() {
        switch (AppConfig.speedUnit) {
            case 0:
                return "m/s";
            case 2:
                return "mph";
            default:
                return "km/h";
        }
    }

    /** e.g. "72.5 km/h" with unit and decimal, "72" with neither. */
    public static String formatSpeed(float speedMS, boolean withUnit, boolean withDecimal) {
        float value = convertSpeed(speedMS);
        // Without decimals the value is rounded half up, so 72.5 gives "73".
        String text = withDecimal ? String.format(Locale.US, "%.1f", value) : String.valueOf(Math.round(value));
        return withUnit ? text + " " + speedUnit() : text;
    }

    /** "m" below a kilometre, else "km". */
    public static String formatDistanceUnit(float meters) {
        return meters < 1000 ? "m" : "km";
    }

    /** Whole metres below a kilometre, else km with one decimal: "850 m", "12.3 km". */
    public static String formatDistance(float meters, boolean withUnit) {
        // The switch tests metres before rounding, so 999.6 m shows "1000 m", while 1000 m shows
        // "1.0 km".
        String text = meters < 1000 ? String.valueOf(Math.round(meters))
                : String.format(Locale.US, "%.1f", meters / 1000);
        return withUnit ? text + " " + formatDistanceUnit(meters) : text;
    }

    /** Seconds as H:MM:SS, e.g. 3903 gives "1:05:03". */
    public static String formatTime(long seconds) {
        // Hours do not wrap at a day, so 90000 seconds gives "25:00:00".
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** Seconds as a short length, e.g. 1200 gives "20 min", 4800 gives "1 h 20 min". */
    public static String formatDuration(int seconds) {
        // Leftover seconds are dropped, so 119 gives "1 min" and anything under 60 gives "0 min".
        int minutes = seconds / 60;
        if (minutes < 60) return minutes + " min";
        return (minutes / 60) + " h " + (minutes % 60) + " min";
    }
}

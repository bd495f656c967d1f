/*
 * Turns numbers into spoken English phrases with plural units. Nothing here reads a clock: callers
 * pass the values.
 */
package com.zenveno.carwebguru.speech;

/**
 * Builds the phrases the speech engine says for a time and a date, e.g. "14 hours 5 minutes"
 * and "3 March".
 */
public class TimeFormatter {
    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};

    /**
     * Seconds are said only when they are not 0.
     */
    public String timeText(int hour, int minute, int second) {
        // Hours and minutes are always said, even at 0: 14:00:00 gives "14 hours 0 minutes".
        String text = count(hour, "hour") + " " + count(minute, "minute");
        if (second > 0) text += " " + count(second, "second");
        return text;
    }

    /**
     * month is 1 for January to 12 for December.
     */
    public String dateText(int day, int month) {
        // An out-of-range month falls back to its number: day 3, month 13 gives "3 13".
        String name = (month >= 1 && month <= 12) ? MONTHS[month - 1] : String.valueOf(month);
        return day + " " + name;
    }

    private String count(int value, String unit) {
        // The singular is used only for exactly 1, so both 0 and 2 take the "s".
        return value + " " + unit + (value == 1 ? "" : "s");
    }
}

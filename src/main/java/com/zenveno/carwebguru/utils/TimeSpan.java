/*
 * Captures one Calendar at construction, so every getter of an instance reports the same moment
 * and the parts fit together; a later time needs a new instance. A static helper opens a store
 * page for a package name.
 */
package com.zenveno.carwebguru.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * The current local time, split into its parts. With systemFormat the hour follows the system's
 * 12/24-hour setting (1 - 12 on a 12-hour clock), else it is 0 - 23.
 */
public class TimeSpan {
    private final Calendar now = Calendar.getInstance();
    private final boolean twelveHour;

    public TimeSpan(Context context, boolean systemFormat) {
        twelveHour = systemFormat && !DateFormat.is24HourFormat(context);
    }

    public int getHour() {
        if (!twelveHour) return now.get(Calendar.HOUR_OF_DAY);
        int hour = now.get(Calendar.HOUR);
        // Calendar.HOUR runs 0 - 11, so midnight and noon both come out as 0 and are shown as 12;
        // e.g. 13:05 gives 1.
        return hour == 0 ? 12 : hour;
    }

    public int getMinute() {
        return now.get(Calendar.MINUTE);
    }

    public int getSecond() {
        return now.get(Calendar.SECOND);
    }

    /** Day of the month, 1 - 31. */
    public int getDay() {
        return now.get(Calendar.DAY_OF_MONTH);
    }

    /** Month, 1 for January to 12 for December. */
    public int getMonth() {
        // Calendar.MONTH starts at 0 for January.
        return now.get(Calendar.MONTH) + 1;
    }

    /** Opens the store page of the package: the market app, else the store's web page. */
    public static void openLink(String packageName, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Reached when no app handles the market scheme; the same intent is then retried with
            // the web address.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            try {
                context.startActivity(intent);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }
}

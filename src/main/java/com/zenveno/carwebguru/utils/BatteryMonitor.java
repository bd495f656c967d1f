/*
 * Gives the charge level and the charging status; each call fetches a fresh snapshot of the
 * battery broadcast, so nothing is cached between calls.
 */
package com.zenveno.carwebguru.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the battery state from the system's sticky battery broadcast on each call.
 */
public class BatteryMonitor {
    private final Context context;

    public BatteryMonitor(Context context) {
        this.context = context;
    }

    private Intent readState() {
        // With a null receiver nothing is registered; the call only returns the last sticky
        // battery intent, or null.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** The charge in percent (0 - 100); 0 when unknown. */
    public int getLevel() {
        Intent state = readState();
        if (state == null) return 0;
        int level = state.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = state.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) return 0;
        // Scales the raw level to percent and rounds it, e.g. level 45 of scale 50 gives 90;
        // missing extras (-1) return 0 above.
        return Math.round(level * 100f / scale);
    }

    /** Whether the battery is charging or full on power. */
    public boolean isCharging() {
        Intent state = readState();
        if (state == null) return false;
        int status = state.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}

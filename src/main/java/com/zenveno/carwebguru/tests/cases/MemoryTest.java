/*
 * Reads the system's memory info from the activity manager, reports available memory in megabytes,
 * and fails when the system flags low memory.
 */
package com.zenveno.carwebguru.tests.cases;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

/**
 * Id 7: the system is not short of memory.
 */
public class MemoryTest extends BaseTest {
    public MemoryTest(Context context, Activity activity) {
        super(context, activity, 7, "Memory", "Free memory");
    }

    @Override
    protected void check() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);

        // Integer division by 1048576 drops the remainder: 1610612736 bytes gives "1536 MB free".
        String free = (info.availMem / (1024 * 1024)) + " MB free";
        // Pass or fail comes from the system's lowMemory flag, not from the MB figure shown.
        if (!info.lowMemory) {
            setSuccessMessage(free);
        } else {
            setError("Low memory: " + free);
        }
    }
}

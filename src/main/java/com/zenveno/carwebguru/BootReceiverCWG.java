/*
 * Opens the main activity after the device finishes booting, but only when the stored
 * "start-boot2" preference is true. Null arguments and other actions are ignored, and any failure
 * is only printed.
 */
package com.zenveno.carwebguru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiverCWG extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if ((intent == null) || (context == null)) return;

        if ("android.intent.action.BOOT_COMPLETED".equalsIgnoreCase(intent.getAction())) {
            try {
                SharedPreferences sPref = context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE);
                if (sPref.getBoolean("start-boot2", false)) {
                    // A receiver context has no activity task of its own, so the new-task flag is
                    // required to start an activity from here.
                    context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}

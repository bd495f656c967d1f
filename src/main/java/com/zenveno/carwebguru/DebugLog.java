/*
 * Appends one stamped line per call to a log file and silently does nothing until MainActivity has
 * set AppConfig.appContext.
 */
package com.zenveno.carwebguru;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File log used when AppConfig.debugToFile is on: each call appends one time-stamped line to
 * debug.log in the app's external files folder (its private files folder when there is none).
 */
public class DebugLog {
    /**
     * synchronized makes calls from several threads append whole lines one after another; each
     * call opens and closes the file itself.
     */
    public static synchronized void write(String text) {
        Context context = AppConfig.appContext;
        if (context == null) {
            return;
        }

        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();

        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The true argument opens the file in append mode; if writing fails, the stack trace is
        // printed and that line is lost.
        try (FileWriter writer = new FileWriter(new File(dir, "debug.log"), true)) {
            writer.write(stamp + " " + text + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

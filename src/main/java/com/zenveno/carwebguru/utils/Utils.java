/*
 * Resolves every path from AppConfig.appContext, which must be set before any call, and reads
 * config files whole as trimmed UTF-8 text. It also works out the speed between two location
 * fixes.
 */
package com.zenveno.carwebguru.utils;

import android.content.Context;
import android.location.Location;

import com.zenveno.carwebguru.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's folders and config files. Everything lives in the app's external files folder (its
 * private files folder when there is none); the config files (keys, events, the API base URL)
 * sit in its "cfg" subfolder.
 */
public class Utils {

    static File getRootFolder() {
        Context context = AppConfig.appContext;
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is unavailable, so the internal files
        // folder takes over.
        if (dir == null) dir = context.getFilesDir();
        return dir;
    }

    /** The config folder, ending with a separator. */
    public static String getConfigPath() {
        return new File(getRootFolder(), "cfg").getAbsolutePath() + File.separator;
    }

    /** Whether the file name exists in the given subfolder of the app's folder. */
    public static boolean fileExists(String folder, String name) {
        return new File(new File(getRootFolder(), folder), name).isFile();
    }

    /** The trimmed text of a config file; "" when it is missing or unreadable. */
    public static String readConfigText(String name) {
        File file = new File(getConfigPath() + name);
        if (!file.isFile()) return "";
        try (FileInputStream in = new FileInputStream(file)) {
            // The file's length sizes the buffer. The loop repeats because read may return fewer
            // bytes than asked, and -1 ends it early if the file shrank.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            // Only the bytes actually read are decoded, and trim drops a trailing newline or
            // spaces.
            return new String(data, 0, read, StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The speed in m/s between two fixes, from their distance and times; 0 without elapsed time. */
    public static float calcSpeed(Location from, Location to) {
        long ms = to.getTime() - from.getTime();
        if (ms <= 0) return 0;
        // distanceTo is in metres and the times are in milliseconds, e.g. 100 m over 5000 ms gives
        // 100 * 1000 / 5000 = 20 m/s. A zero or negative interval returns 0 before the division.
        return from.distanceTo(to) * 1000f / ms;
    }
}

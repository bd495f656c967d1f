/*
 * Static helpers that read and write the shared AppState: screen shape, home app detection, app
 * folder paths under Utils' root folder, file name stamps, track speed colours and the music
 * state. setCoverMissing remembers the last application context, so refresh can later send command
 * 22 without being given one.
 */
package com.zenveno.carwebguru.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.view.View;

import com.zenveno.carwebguru.AppConfig;
import com.zenveno.carwebguru.AppState;
import com.zenveno.carwebguru.commands.CwgCommands;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Screen, folder and player helpers shared by the screens and the services.
 */
public class DialogUtils {

    public static final String TRACK_DB_NAME = "tracker.db";
    private static final String AIMP_PACKAGE = "com.aimp.player";

    /**
     * Set by setCoverMissing; refresh prefers it over AppConfig.appContext.
     */
    private static Context lastContext = null;

    /** Whether the screen is at least 5:3 wide, e.g. 1024x600 (from AppState.screen). */
    public static boolean isWideScreen() {
        int w = Math.max(AppState.screen.width, AppState.screen.height);
        int h = Math.min(AppState.screen.width, AppState.screen.height);
        // The longer side is taken as the width, so orientation does not matter. For example,
        // 1024x600 gives 3072 >= 3000 (wide), 800x480 sits exactly at 5:3 (wide) and 1280x800
        // gives 3840 < 4000 (not wide). A zero height gives false.
        return h > 0 && w * 3 >= h * 5;
    }

    /** Hides the status and navigation bars; they come back for a while on a swipe. */
    public static void applyImmersiveMode(Activity activity) {
        // The three LAYOUT flags size the content as if the bars were hidden, so it does not shift
        // when they appear or vanish.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Puts the package of the current home app into AppState.settings.homePackage ("" if none is chosen). */
    public static void prepare(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        String pkg = "";
        // With no default chosen, the system's chooser ("android") answers.
        if (info != null && info.activityInfo != null && !"android".equals(info.activityInfo.packageName))
            pkg = info.activityInfo.packageName;
        AppState.settings.homePackage = pkg;
    }

    private static File getAppFolder(String name, boolean create) {
        File dir = new File(Utils.getRootFolder(), name);
        // The result of mkdirs is not checked, and the path is returned either way.
        if (create) dir.mkdirs();
        return dir;
    }

    /** The track database that the service writes and the calendars read; create makes its folder. */
    public static String getTrackDbPath(boolean create) {
        // With create false, the path is returned even if neither the folder nor the database
        // exists.
        return new File(getAppFolder("db", create), TRACK_DB_NAME).getAbsolutePath();
    }

    /** The folder for exported files (made if missing), ending with a separator. */
    public static String getExportFolder() {
        return getAppFolder("export", true).getAbsolutePath() + File.separator;
    }

    /** Now as a file name stamp: yyyyMMdd, with -HHmmss when withTime. */
    public static String getDateStamp(boolean withTime) {
        // Locale.US keeps the stamp in ASCII digits whatever the device language.
        return new SimpleDateFormat(withTime ? "yyyyMMdd-HHmmss" : "yyyyMMdd", Locale.US).format(new Date());
    }

    /** The track colour of a speed in m/s, in steps of 30 km/h: green, lime, yellow, orange, red. */
    public static int speedColor(float speed) {
        // Multiplying by 3.6 turns m/s into km/h. Each bound is exclusive, e.g. 20 m/s is 72 km/h
        // and falls in the yellow step, while exactly 30 km/h is already lime.
        float kmh = speed * 3.6f;
        if (kmh < 30) return Color.rgb(0, 200, 83);
        if (kmh < 60) return Color.rgb(174, 234, 0);
        if (kmh < 90) return Color.rgb(255, 214, 0);
        if (kmh < 120) return Color.rgb(255, 109, 0);
        return Color.rgb(213, 0, 0);
    }

    /** Notes that the playing player is AIMP. */
    public static void onAimpPlayer() {
        AppState.music.playerPackage = AIMP_PACKAGE;
        AppState.music.playerName = "AIMP";
    }

    /** Marks the current track's cover as missing (or found). */
    public static void setCoverMissing(Context context, boolean missing) {
        // Keeping the application context rather than the one passed in avoids holding on to an
        // activity after it ends.
        lastContext = context.getApplicationContext();
        AppState.music.coverMissing = missing;
    }

    /** Tells the app that the music state changed (command 22). */
    public static void refresh() {
        // When both contexts are null, the command is dropped without notice.
        Context context = lastContext != null ? lastContext : AppConfig.appContext;
        if (context != null) CwgCommands.send(context, 22);
    }
}

/*
 * Holds the app's build constants, GPS limits, runtime switches and shared display objects as
 * static fields that other classes read and set directly. MainActivity fills appContext, density
 * and both typefaces at launch, so their initial values only hold until then. getInstance hands
 * out one shared instance, and getConsent reads the stored ad consent through that instance's
 * context.
 */
package com.zenveno.carwebguru;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;

public class AppConfig {

    // Build constant: picks debug skins and the debug key
    public static final boolean DEBUG = false;

    public static final String APP_NAME = "CWG";
    public static final String VERSION_NAME = "1.0";
    public static final int versionCode = 1;
    public static final String PREFS_NAME = "cwg_prefs";

    // Runtime log switches (the promo code sets these)
    public static boolean debug = false;
    public static boolean debugToFile = false;

    // GPS limits
    public static final float MAX_SPEED = 100f;          // m/s; faster fixes are dropped
    public static final float MIN_SPEED = 0.5f;          // m/s; slower counts as standing
    public static final int MIN_SATELLITES = 3;          // a fix needs more satellites in use
    public static final int TRIP_RESET_MINUTES = 30;
    public static final int WRITER_CAPACITY = 100;
    public static final boolean DISABLE_DB_WRITE = false;

    public static boolean fakeSpeed = false;
    public static boolean unlockedFeatures = false;
    public static boolean betaUnlocked = false;

    // 0 m/s, 1 km/h, 2 mph; 0 Celsius, 1 Fahrenheit
    public static int speedUnit = 1;
    public static int tempUnit = 0;

    /**
     * DebugLog.write returns without writing while this is null, and MainActivity sets it first
     * thing in onCreate.
     */
    public static Context appContext = null;
    /**
     * This is the display density from MainActivity.loadScreen; until that runs, a density of 1 is
     * assumed.
     */
    public static float density = 1f;
    public static Typeface font = Typeface.DEFAULT;
    public static Typeface menuTag = Typeface.DEFAULT;   // the icon font

    /**
     * AppState.Settings takes entry 0 as the default theme colour; the entries are colour ints,
     * not indexes.
     */
    public static final int[] themeColors = {
            Color.rgb(0, 150, 136), Color.rgb(0, 188, 212), Color.rgb(3, 169, 244), Color.rgb(33, 150, 243),
            Color.rgb(63, 81, 181), Color.rgb(103, 58, 183), Color.rgb(156, 39, 176), Color.rgb(233, 30, 99),
            Color.rgb(244, 67, 54), Color.rgb(255, 87, 34), Color.rgb(255, 152, 0), Color.rgb(255, 193, 7),
            Color.rgb(255, 235, 59), Color.rgb(205, 220, 57), Color.rgb(139, 195, 74), Color.rgb(76, 175, 80),
            Color.rgb(121, 85, 72), Color.rgb(158, 158, 158), Color.rgb(96, 125, 139), Color.rgb(255, 255, 255),
            Color.rgb(183, 28, 28), Color.rgb(27, 94, 32), Color.rgb(13, 71, 161), Color.rgb(255, 111, 0)
    };

    /**
     * The resource is resolved through the given context, so any live context works.
     */
    public static String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * The running device's API level is compared, so equal counts as at least.
     */
    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    private static AppConfig instance = null;
    private Context context;

    /**
     * Each call rebinds the shared instance to the caller's application context, so every caller
     * gets the same object and never holds an activity.
     */
    public static AppConfig getInstance(Context context) {
        if (instance == null) instance = new AppConfig();
        instance.context = context.getApplicationContext();
        return instance;
    }

    // the user's consent to personalised ads, kept in prefs "consent"
    public boolean getConsent() {
        // The value is false when nothing is stored yet; the context is set only in getInstance,
        // so this must be called on the instance it returns.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("consent", false);
    }
}

/*
 * Runs the self-test screens the way a first-time user would. A setup method gives the Robolectric
 * device everything the checks need; each test then taps the welcome button and advances the main
 * looper's clock. Each check waits for a delay that idle lets pass, so how long the test idles
 * decides how far the run has got. rows reads the result list through its adapter, and
 * testedVersion reads the preference a successful run stores. The tests cover full success, one
 * denied permission, a pause mid-run and the theme preview variant.
 */
package com.zenveno.carwebguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenveno.carwebguru.cwgtree.TCWGTree;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The device self-test screens, run as a new user would: tap the button and let the checks run.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTestsActivityTest {

    /**
     * Only these four are marked dangerous and granted; one test then denies fine location.
     */
    static final String[] DANGEROUS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * A device with everything the checks look for. Robolectric's platform does not describe its
     * own permissions, so the runtime ones the manifest asks for are declared dangerous here.
     */
    @Before
    public void deviceReady() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        for (String name : DANGEROUS) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(pm).addPermissionInfo(info);
        }
        // only the runtime permissions: normal ones (INTERNET, ...) are not checked
        shadowOf(app).grantPermissions(DANGEROUS);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capability is attached to whatever getActiveNetwork returns, so the network check
        // finds internet on the active network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * idleFor moves the looper clock forward and runs every task due by then, so the delayed steps
     * between checks fire in order.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Each row of the test list as "message | result". */
    static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView gets no recycled view, so each row is built fresh and can be read without
            // the list being laid out.
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.lblMessage)).getText().toString();
    }

    static String testedVersion(Activity activity) {
        return activity.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("tested-version", null);
    }

    static void tap(Activity activity) {
        // performClick returns true only when a click listener ran, so the assertion fails if the
        // button has none.
        assertTrue(activity.findViewById(R.id.imgWelcomeButton).performClick());
    }

    @Test
    public void allChecksPassThenStartOpensMain() {
        Activity activity = Robolectric.buildActivity(WelcomeTestsActivity.class).setup().get();
        assertEquals("CWG 1.0", activity.getTitle().toString());
        assertEquals(activity.getString(R.string.start_testing_descr), message(activity));

        tap(activity);
        assertEquals(activity.getString(R.string.txt_wait), message(activity));
        // Ten seconds of looper time lets every check finish.
        idle(10000);

        List<String> rows = rows(activity);
        // One row per check and no summary row when all pass; a failure adds a Found N error(s)
        // row, giving 15.
        assertEquals(14, rows.size());
        // createTests' order: 2, 4, 3, 16, 5, 6, 7, 9, 10, 11, 12, 13, 15 and 1 last
        assertTrue(rows.get(0), rows.get(0).startsWith("Network connection | OK"));
        assertTrue(rows.get(3), rows.get(3).startsWith("Permissions | OK"));
        assertTrue(rows.get(13), rows.get(13).startsWith("Display | OK"));
        for (String row : rows) assertTrue(row, row.contains(" | OK"));
        assertEquals(activity.getString(R.string.start_carwebguru), message(activity));
        assertEquals(AppConfig.VERSION_NAME, testedVersion(activity));

        tap(activity);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionEndsInExit() {
        // Denying before the activity starts makes the permission check fail on the first run.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = Robolectric.buildActivity(WelcomeTestsActivity.class).setup().get();

        tap(activity);
        idle(10000);

        List<String> rows = rows(activity);
        // Only the permission's name after its package prefix is shown.
        assertEquals("Permissions | Error: Not granted: ACCESS_FINE_LOCATION", rows.get(3));
        assertEquals(15, rows.size());
        assertEquals("Found 1 error(s) | ", rows.get(14));
        assertEquals(activity.getString(R.string.test_exit_descr), message(activity));
        // A failed run stores no tested-version, so the launcher would open the self tests again.
        assertNull(testedVersion(activity));

        tap(activity);
        // Tapping after a failure finishes the screen without opening the launcher.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseMidRunStartsOverOnResume() {
        ActivityController<WelcomeTestsActivity> controller =
                Robolectric.buildActivity(WelcomeTestsActivity.class).setup();
        Activity activity = controller.get();
        tap(activity);
        idle(400);
        // After 400 ms more than one check has finished.
        assertTrue(rows(activity).size() > 1);

        controller.pause();
        // Pausing empties the result list.
        assertEquals(0, rows(activity).size());

        controller.resume();
        // Resume starts the run again, and the first check's row is already there before any
        // idling.
        assertTrue(rows(activity).get(0).startsWith("Network connection | OK"));
        // the next test waits its whole pause: the old run's pending post was dropped
        idle(100);
        // After 100 ms only that first row exists.
        assertEquals(1, rows(activity).size());
        idle(10000);
        assertEquals(14, rows(activity).size());
        assertEquals(activity.getString(R.string.start_carwebguru), message(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void welcomeActivityShowsThemePreviewAndPassesIt() {
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        tap(activity);
        // runOneTask steps the looper one task at a time, at most 200, so the loop stops as soon
        // as the preview tree exists, before its animation ends.
        for (int i = 0; i < 200 && activity.findViewById(R.id.skin) == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        // the preview stands in the info panel until the tree's animation ends
        assertTrue(activity.findViewById(R.id.skin) instanceof TCWGTree);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info).getVisibility());
        assertFalse(activity.findViewById(R.id.imgWelcomeButton).isShown());
        List<String> rows = rows(activity);
        // While the preview runs, the last row has an empty result.
        assertEquals("Theme, Animation | ", rows.get(rows.size() - 1));

        idle(10000);
        rows = rows(activity);
        // 15 rows: the 14 checks plus the theme check, which sits at index 13, one before the
        // last.
        assertEquals(15, rows.size());
        assertEquals("Theme, Animation | OK: Theme, Animation", rows.get(13));
        for (String row : rows) assertTrue(row, row.contains(" | OK"));
        assertEquals(activity.getString(R.string.start_carwebguru), message(activity));
        assertTrue(activity.findViewById(R.id.imgWelcomeButton).isShown());
        assertEquals(AppConfig.VERSION_NAME, testedVersion(activity));
    }
}

/*
 * Checks the launcher's start-up branches and the boot receiver under Robolectric, with the app's
 * shared preferences as the only input. With no tested-version stored, the launcher hands over to
 * the self-test screen and finishes without starting a service. With the current version stored it
 * stays open, starts the location service and loads stored settings into shared static state,
 * which the options screen then shows. The boot receiver starts the launcher only for a
 * boot-completed broadcast and only once start-boot2 is set.
 */
package com.zenveno.carwebguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenveno.carwebguru.cwgtree.TCWGTree;
import com.zenveno.carwebguru.gps.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void anUntestedVersionOpensTheSelfTests() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeTestsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aTestedVersionLoadsTheSettingsAndStartsTheService() {
        // commit writes synchronously, so the values are stored before the activity reads them.
        prefs().edit().putString("tested-version", AppConfig.VERSION_NAME)
                .putString("car-title", "My car").putInt("speed-unit", 2)
                .putBoolean("use-gps-db", true).putFloat("best100", 6.5f).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(activity.isFinishing());
        assertEquals(LocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("My car", AppState.vehicle.title);
        assertEquals(2, AppConfig.speedUnit);
        assertTrue(AppState.features.gpsDb);

        OptionsNewActivity options = Robolectric.buildActivity(OptionsNewActivity.class).setup().get();
        TCWGTree content = options.findViewById(R.id.treeContent);
        // The node's text is read by reflection; the stored 6.5 is shown with its unit as 6.5 Sec.
        assertEquals("My car", ReflectionHelpers.getField(content.find("b-title", null), "text"));
        assertTrue(content.find("use-gps-db", null).isChecked());
        assertEquals("6.5 Sec", ReflectionHelpers.getField(content.find("b1-best-100", null), "text"));
    }

    @Test
    public void bootStartsTheAppOnlyWhenAskedTo() {
        BootReceiverCWG receiver = new BootReceiverCWG();
        ShadowApplication shadow = shadowOf(app);

        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // start-boot2 is not set yet, so boot starts nothing.
        assertNull(shadow.getNextStartedActivity());

        prefs().edit().putBoolean("start-boot2", true).commit();
        // An intent other than boot-completed starts nothing even with the flag on.
        receiver.onReceive(app, new Intent(Intent.ACTION_MAIN));
        assertNull(shadow.getNextStartedActivity());

        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // A receiver's context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}

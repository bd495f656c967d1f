/*
 * Drives LocationService under Robolectric by feeding it simulated satellite counts and GPS fixes,
 * then checking the static AppState fields, the preferences and the track database. Time moves
 * only through the main looper's idleFor, so the service's posted ticks run as the clock advances,
 * and every fix() lets 400 ms pass. A LocationManager shadow keeps the legacy GpsStatus listeners,
 * so satellites() can call them directly. setUp resets the AppState flags that tests turn on,
 * because that static state carries over from one test to the next.
 */
package com.zenveno.carwebguru.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.zenveno.carwebguru.AppConfig;
import com.zenveno.carwebguru.AppState;
import com.zenveno.carwebguru.api.InApiClient;
import com.zenveno.carwebguru.commands.CwgCommands;
import com.zenveno.carwebguru.utils.DialogUtils;
import com.zenveno.carwebguru.utils.FileChecker;
import com.zenveno.carwebguru.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import webapi.WebApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationServiceTest.LegacyGpsStatus.class)
public class LocationServiceTest {

    /**
     * The app targets SDK 30, so a device still gives it the legacy GpsStatus; Robolectric refuses
     * that API on SDK 31 and up. This keeps its listeners and builds the status from a GnssStatus.
     */
    @Implements(LocationManager.class)
    public static class LegacyGpsStatus extends ShadowLocationManager {
        /**
         * Static, so satellites() can reach the listeners the service registered; setUp clears the
         * list so that one test's registrations do not reach the next.
         */
        static final List<GpsStatus.Listener> listeners = new ArrayList<>();
        /**
         * Holds the status that getGpsStatus wraps; it stays null until satellites() first runs,
         * and until then getGpsStatus gives null.
         */
        static GnssStatus status;

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            listeners.add(listener);
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            listeners.remove(listener);
        }

        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus old) {
            return status == null ? null : GpsStatus.create(status, 0);
        }
    }

    private Application app;
    private ShadowLocationManager gps;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Points AppConfig at the test application; the last test sets this back to null to mimic
        // a restart without the app's own start.
        AppConfig.appContext = app;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        LegacyGpsStatus.listeners.clear();
        // Every test starts with the track database, geocoder, weather, speed volume and stop
        // timer off, and turns on only what it checks.
        AppState.features.gpsDb = false;
        AppState.geocoder.enabled = false;
        AppState.weather.enabled = false;
        AppState.settings.speedVolumeUse = false;
        AppState.stopTimer.active = false;
    }

    private ServiceController<LocationService> start() {
        // Starts with flags 0 and start id 1. idle(0) then runs whatever the service posted for
        // the current time, without moving the clock.
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        idle(0);
        return controller;
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void satellites(int used) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        // Eight GPS satellites, and usedInFix is true for the first `used` of them; satellites(5)
        // gives 5 used of 8 total, the counts asserted in the first test.
        for (int i = 1; i <= 8; i++)
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, i <= used, false, 0, false, 0);
        LegacyGpsStatus.status = builder.build();
        // Iterates over a copy, so a listener that removes or re-adds itself during the callback
        // cannot break the loop.
        for (GpsStatus.Listener listener : new ArrayList<>(LegacyGpsStatus.listeners))
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }

    // A fix 0.001 degrees north per step (about 111 m), then 400 ms pass.
    private void fix(int step, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Each step adds 0.001 degrees of latitude; for example, fix(1, ...) sits at 55.751, and
        // one step is the 111 m the distance asserts expect.
        location.setLatitude(55.75 + step * 0.001);
        location.setLongitude(37.62);
        location.setSpeed(speed);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Both timestamps follow Robolectric's clocks, which idle() advances, so the time between
        // fixes matches the idled time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        idle(400);
    }

    private void command(int... values) {
        CwgCommands.send(app, values);
        idle(0);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Counts rows in the track database's points table. Any failure, such as a file not yet
     * created, counts as 0, so waitRows keeps polling.
     */
    private int trackRows() {
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(DialogUtils.getTrackDbPath(false), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor cursor = db.rawQuery("select count(*) from points", null)) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                db.close();
            }
        } catch (Exception e) {
            return 0; // not written yet
        }
    }

    private void waitRows(int rows) throws Exception {
        // Waits in real time, up to 100 × 50 ms = 5 s, for the count to reach `rows`. It then
        // asserts the count exactly, so an extra row fails too.
        for (int i = 0; i < 100 && trackRows() < rows; i++) Thread.sleep(50);
        assertEquals(rows, trackRows());
    }

    @Test
    public void fixesFillNavTripAndTrack() throws Exception {
        // With gpsDb on, each accepted fix is expected to add a row to the track database.
        AppState.features.gpsDb = true;
        start();
        assertTrue(AppState.service.locationRunning);
        satellites(5);
        assertEquals(5, AppState.gps.satellitesUsed);
        assertEquals(8, AppState.gps.satellitesTotal);

        fix(0, 10);
        waitRows(1);
        Thread.sleep(600); // writes are at least 500 ms apart
        fix(1, 10);
        waitRows(2);
        // 10 m/s is 36 km/h (10 × 3.6).
        assertEquals(10, AppState.nav.speed, 0.01);
        assertEquals(36, AppState.nav.speedKmh, 0.01);
        assertEquals(55.751, AppState.nav.latitude, 1e-9);
        assertEquals(37.62, AppState.nav.longitude, 1e-9);
        // The two fixes are one step apart, so the total is 111 m.
        assertEquals(111, AppState.nav.totalDistance);

        // the first tick with a distance starts the trip there
        idle(1000);
        fix(2, 10);
        idle(1000);
        // The total keeps both steps (222 m), while the trip counts only the step after it
        // started: 111 m, within 1 m.
        assertEquals(222, AppState.nav.totalDistance);
        assertEquals(111, AppState.trip.distance, 1);
    }

    @Test
    public void badFixesZeroTheSpeedAndAddNoDistance() {
        start();
        satellites(5);
        fix(0, 10);
        fix(1, 10);
        assertEquals(10, AppState.nav.speed, 0.01);

        // A speed one over MAX_SPEED is expected to zero both speed fields.
        fix(2, AppConfig.MAX_SPEED + 1);
        assertEquals(0, AppState.nav.speed, 0);
        assertEquals(0, AppState.nav.speedKmh, 0);

        // Only MIN_SATELLITES in use is also a bad fix. Along with the too-fast fix, it leaves the
        // total at the 111 m of the first two fixes.
        satellites(AppConfig.MIN_SATELLITES);
        fix(3, 10);
        assertEquals(0, AppState.nav.speed, 0);
        assertEquals(111, AppState.nav.totalDistance);

        satellites(5);
        fix(4, 10);
        assertEquals(10, AppState.nav.speed, 0.01);
        // The next good fix is taken in full: speed back to 10 and latitude at step 4.
        assertEquals(55.754, AppState.nav.latitude, 1e-9);
    }

    @Test
    public void commandsChangeTheState() {
        start();
        satellites(5);
        idle(1000);

        // Value 103 sets the total from 12.5, stored as 12500 m, and it is saved at once under
        // "total-dist2".
        CwgCommands.setValue(app, 103, 12.5f);
        idle(0);
        assertEquals(12500, AppState.nav.totalDistance);
        assertEquals(12500, prefs().getLong("total-dist2", 0));

        idle(1000);
        fix(0, 10);
        fix(1, 10);
        idle(1000);
        assertEquals(111, AppState.trip.distance, 1);
        // Command 108 is expected to reset the trip distance to 0 on the next tick.
        command(108);
        idle(1000);
        assertEquals(0, AppState.trip.distance, 0);

        // the manual counter: on, three ticks of driving, then reset
        command(8);
        assertTrue(AppState.counter.active);
        idle(3000);
        // Three seconds of idling give a moveTime of 3, one per one-second tick.
        assertEquals(3, AppState.counter.moveTime);
        // Command 9 zeroes the counter, keeps it active and saves the 0 under "s-timer-c-move".
        command(9);
        assertEquals(0, AppState.counter.moveTime);
        assertTrue(AppState.counter.active);
        assertEquals(0, prefs().getInt("s-timer-c-move", -1));

        // demo: a speed ramp that real fixes don't disturb, then it winds down to 0
        // a GPS restart leaves one status listener
        command(3);
        // Command 3 restarts GPS. Exactly one listener afterwards shows the old one was removed
        // before the new one was added.
        assertEquals(1, LegacyGpsStatus.listeners.size());
        // The listener is new, so the satellite count is sent again.
        satellites(5);

        // Command 4 starts the ramp and command 5 ends it. The 2–5 m/s window after 4 s asserts
        // only that it is climbing, and a 30 m/s fix leaves it below 5.
        command(4);
        idle(4000);
        float demoSpeed = AppState.nav.speed;
        assertTrue(demoSpeed > 2 && demoSpeed < 5);
        fix(2, 30);
        assertTrue(AppState.nav.speed < 5);
        command(5);
        idle(4000);
        assertEquals(0, AppState.nav.speed, 0);
        fix(3, 30);
        // Once the demo has wound down, a real fix is taken again.
        assertEquals(30, AppState.nav.speed, 0.01);
    }

    @Test
    public void bestTimesFromAStandstill() {
        start();
        satellites(5);
        fix(0, 0);
        idle(3600);         // 4 s after the standstill fix
        fix(2, 17);         // 61 km/h, 222 m
        idle(2600);
        fix(4, 28);         // 101 km/h, 444 m: past a quarter mile
        // Times count from the standstill fix: 61 km/h is first seen 4 s later, and 101 km/h with
        // 444 m (past the 402 m quarter mile) is seen 0.4 + 2.6 s after that, at 7 s.
        assertEquals(4, AppState.records.best60, 0.05);
        assertEquals(7, AppState.records.best100, 0.05);
        assertEquals(7, AppState.records.best14, 0.05);

        // a slower run keeps the records
        fix(4, 0);
        idle(7600);
        fix(6, 28);
        assertEquals(4, AppState.records.best60, 0.05);
        assertEquals(7, AppState.records.best100, 0.05);
    }

    @Test
    public void tripResetsAfterStandingLongEnough() {
        start();
        satellites(5);
        idle(1000);
        fix(0, 10);
        fix(1, 10);
        idle(1000);
        fix(2, 10);
        // A zero-speed fix at the same place marks the car as standing.
        fix(2, 0);
        // advanceBy moves the clock without running ticks; the idle after it runs one. One minute
        // short of TRIP_RESET_MINUTES keeps the trip, and the last minute clears it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(AppConfig.TRIP_RESET_MINUTES - 1));
        idle(1000);
        assertEquals(111, AppState.trip.distance, 1);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        idle(1000);
        assertEquals(0, AppState.trip.distance, 0);
    }

    @Test
    public void speedVolumeSendsCommand19() {
        AppState.settings.speedVolumeUse = true;
        AppState.settings.speedVolumeStart = 15;
        AppState.settings.speedVolumeAddon = 10;
        start();
        satellites(5);
        fix(0, 30);
        fix(1, 10);
        List<Float> sent = new ArrayList<>();
        // Collects the float of every command 19 broadcast the test application has sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getIntExtra(InApiClient.EXTRA_CMD, 0) == 19) sent.add(intent.getFloatExtra(InApiClient.EXTRA_FLOAT, -1));
        assertEquals(2, sent.size());
        // Two fixes give two broadcasts: 3.7 at 30 m/s, then 0 after slowing to 10 m/s with
        // speedVolumeStart 15 and speedVolumeAddon 10.
        assertEquals(3.7f, sent.get(0), 0.05);
        assertEquals(0, sent.get(1), 0);
    }

    @Test
    public void addressAndWeatherFromTheStandInServer() throws Exception {
        WebApiServer server = new WebApiServer(new File(WebApiServer.DEFAULT_DATA));
        // Port 0 lets the server take any free port; its URL is written to api-url.txt in the
        // config folder for the clients to read.
        server.start(0);
        try {
            new File(Utils.getConfigPath()).mkdirs();
            FileChecker.saveText(Utils.getConfigPath() + "api-url.txt", server.getUrl());
            AppState.geocoder.enabled = true;
            AppState.weather.enabled = true;
            // Statuses start empty, so an empty status after the fix shows that no request was
            // made.
            AppState.geocoder.status = AppState.weather.status = "";
            start();
            // turned off, the clients ask nothing on the location ticks
            command(201);
            command(221);
            satellites(5);
            fix(0, 10);
            idle(2000);
            // idle() only runs looper tasks, so a real one-second wait gives any request time to
            // finish before the statuses are checked.
            Thread.sleep(1000);
            assertEquals("", AppState.geocoder.status);
            assertEquals("", AppState.weather.status);
            // Commands 200 and 220 turn the clients back on; each status is then polled for up to
            // 5 s. The expected texts come from the data the server was started with.
            command(200);
            command(220);
            for (int i = 0; i < 100 && !"Moscow".equals(AppState.weather.status); i++) Thread.sleep(50);
            for (int i = 0; i < 100 && !"OK".equals(AppState.geocoder.status); i++) Thread.sleep(50);
            assertEquals("Red Square, Moscow, Russia, 109012", AppState.geocoder.address);
            assertEquals("12°C broken clouds", AppState.weather.summary);
            assertEquals("\u2601", AppState.weather.icon);
        } finally {
            // Stopped in finally, so a failed assert does not leave the server running for later
            // tests.
            server.stop();
        }
        AppState.geocoder.enabled = false;
        // With the geocoder disabled, command 202 is expected to set fixed "Disabled" and "See
        // options" texts.
        command(202);
        assertEquals("Disabled", AppState.geocoder.status);
        assertEquals("See options", AppState.geocoder.address);
    }

    @Test
    public void aSecondInstanceLoadsTheSavedTotals() {
        ServiceController<LocationService> first = start();
        satellites(5);
        command(8);
        CwgCommands.setValue(app, 103, 12.5f);
        idle(0);
        first.destroy();
        // Destroying the service clears locationRunning.
        assertTrue(!AppState.service.locationRunning);
        // Clears the in-memory values, so only what the first instance saved can bring them back.
        AppState.nav.totalDistance = 0;
        AppState.stopTimer.active = false;

        // as the system restarts the sticky service: without the app's start having run
        AppConfig.appContext = null;
        start();
        idle(6000); // past the database tick
        // The second instance restores the 12500 m total and the active stop timer and counter
        // from what was saved.
        assertEquals(12500, AppState.nav.totalDistance);
        assertTrue(AppState.stopTimer.active);
        assertTrue(AppState.counter.active);
    }
}

package com.zenveno.carwebguru.gps;

import android.Manifest;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.zenveno.carwebguru.AppConfig;
import com.zenveno.carwebguru.AppState;
import com.zenveno.carwebguru.DebugLog;
import com.zenveno.carwebguru.Formatter;
import com.zenveno.carwebguru.LoopTimer;
import com.zenveno.carwebguru.R;
import com.zenveno.carwebguru.SensorHandler;
import com.zenveno.carwebguru.TripTracker;
import com.zenveno.carwebguru.api.InApiClient;
import com.zenveno.carwebguru.commands.CwgCommands;
import com.zenveno.carwebguru.db.TrackerDatabase;
import com.zenveno.carwebguru.events.EventLog;
import com.zenveno.carwebguru.geo.CurrentFix;
import com.zenveno.carwebguru.geo.GpsSatelliteStats;
import com.zenveno.carwebguru.indicators.IndicatorState;
import com.zenveno.carwebguru.services.web.Geocoder;
import com.zenveno.carwebguru.services.web.WeatherClient;
import com.zenveno.carwebguru.utils.BatteryMonitor;
import com.zenveno.carwebguru.utils.DialogUtils;
import com.zenveno.carwebguru.utils.FileChecker;
import com.zenveno.carwebguru.utils.HashUtils;
import com.zenveno.carwebguru.utils.Utils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocationService extends Service {

    final boolean alwaysOn = true;
    final boolean flagB = false;
    /**
     * Set only at the end of onDestroy; the debug counter thread checks it at each wake-up to end
     * its loop.
     */
    boolean stopped = false;

    // debug counter for Logcat
    int debugCounter = 0;
    /**
     * Seconds the debug counter thread sleeps between two log lines.
     */
    int pauseSeconds = 3;
    boolean debugRunning = false;

    /**
     * Returned from onBind and declares no methods of its own, so a bound client gets a handle but
     * no access to the service through it.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Guards initService, so onCreate and every onStartCommand initialize only once per lifetime;
     * onDestroy clears it again.
     */
    private boolean initialized = false;

    private LocalBinder binder = new LocalBinder();

    private TrackerDatabase trackerDb = null;
    private TripTracker tripTracker = null;
    private GpsSatelliteStats satelliteStats = null;
    private CurrentFix currentFix = null;
    private BatteryMonitor batteryMonitor = null;
    private DataWriter dataWriter = null;
    private DistanceCircle distanceCircle = null;

    /**
     * Set true by startGps only when the GPS-provider-only path registers for updates; the
     * all-providers path leaves it false.
     */
    private boolean gpsEnabledFlag = false;

    private long startTime = 0;
    private int noFixCount = 0;

    private LoopTimer mainLooper = null;
    private LoopTimer secondaryLooper = null;

    public SensorHandler sensorHandler = null;

    /**
     * Counts consecutive location ticks on which satelliteStats reports no usable fix; once it
     * exceeds stopLimit (60 ticks) GPS is stopped and started again and the count restarts from
     * zero.
     */
    private int stopCounter = 0;
    private int stopLimit = 60;

    public IndicatorState indicatorState = null;

    /**
     * Speed of the last accepted fix, stored in km/h and m/s after each good fix in
     * onLocationChanged.
     */
    private float lastSpeedKph = 0;
    private float lastSpeedMps = 0;

    /**
     * Year in which trackerDb was created by initDB, or 0 while no database exists.
     */
    private int lastYear = 0;
    /**
     * Raised first in onDestroy, so location, satellite, loop and command callbacks that fire
     * during teardown return before touching objects being released.
     */
    private boolean destroying = false;

    /**
     * Trip baseline set by resetTrip: tripStart is the wall-clock start in ms and tripDistance the
     * total distance at that moment; the current trip is measured against both.
     */
    private long tripStart = 0;
    private long tripDistance = 0;

    private InApiClient inApiClient = null;

    private EventLog eventLog = null;

    private Geocoder geocoder = null;
    private WeatherClient weatherClient = null;

    /**
     * Used only by initApiKeys to produce fallback values when the key files are empty.
     */
    private final HashUtils keyDecoder = new HashUtils(1, 5, 3);

    /**
     * Callback without arguments; listeners read the updated values from AppState or the service
     * after being triggered.
     */
    public static interface ServiceCallback {
        public void onTrigger();
    }

    private int unusedCounter = 0;

    /**
     * Set to null by initGpsManager when no usable provider is found or the enabled check throws,
     * which makes startGps skip registering listeners and requesting updates.
     */
    protected LocationManager locationManager = null;
    LocationListener locationListener = null;
    GpsStatus.Listener gpsStatusListener = null;

    /**
     * Passed back into getGpsStatus on each satellite event, so the platform fills the same object
     * instead of allocating a new one per event.
     */
    GpsStatus gpsStatus = null;
    /**
     * Previous accepted fix; the computed speed and the step distance are measured from it, and it
     * is overwritten by a good fix only after the satellite check passes.
     */
    Location lastLocation = null;

    float tempSpeedA = 0;
    float tempSpeedB = 0;
    float tempSpeedC = 0;
    float tempSpeedD = 0;

    /**
     * True while speed is at or above speedVolumeStart, so the first drop below that threshold
     * sends a single reset to 0.
     */
    boolean volumeAddonActive = false;
    final int sampleLimit = 200;

    /**
     * Last addon value sent; starting at -1 means the first computed value differs from it and is
     * sent, unless it is itself -1.
     */
    float lastVolume = -1;

    @Override
    public IBinder onBind(Intent intent) {
        if (AppConfig.DEBUG) logDebug("onBind()");
        return binder;
    }

    @Override
    public void onCreate() {
        // Published before initService runs, so it is in place for anything initialization
        // reaches.
        AppConfig.appContext = getApplicationContext();
        if (AppConfig.DEBUG) logDebug("onCreate() - service created");
        // onStartCommand also calls initService; the initialized flag turns whichever call comes
        // second into a no-op.
        initService();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (AppConfig.DEBUG) logDebug("onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (AppConfig.DEBUG) logDebug("onDestroy()");
        // Announced first, so readers of AppState see the location service as stopped while
        // teardown proceeds.
        AppState.service.locationRunning = false;

        // Switches the value onStartCommand returns to not-sticky, the same change command 223
        // makes.
        startMode = Service.START_NOT_STICKY;

        // destroying is raised and initialized cleared before any release, so callbacks bail out
        // and a later initService on a new lifetime starts from scratch.
        destroying = true;
        initialized = false;

        // Each release sits in its own try block, so one client throwing does not keep the
        // following ones from being released.
        try {
            if (secondaryLooper != null) {
                secondaryLooper.destroy();
                secondaryLooper = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Unregisters from command and player events before the GPS listeners are removed.
        destroyApi();
        // With destroying set, stopGps removes the listeners but skips its speed reset and
        // state-listener notification.
        stopGps();
        try {
            if (geocoder != null) {
                geocoder.destroy();
                geocoder = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (weatherClient != null) {
                weatherClient.destroy();
                weatherClient = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The main loop is released after GPS and the clients, so its ticks during teardown see
        // destroying and return early.
        try {
            if (mainLooper != null) {
                mainLooper.destroy();
                mainLooper = null;
            }
        }
        catch (Exception e) {e.printStackTrace();}

        try {
            if (eventLog != null) {
                eventLog.destroy();
                eventLog = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The last save bypasses the one-second throttle, so changes since a save just before are
        // kept.
        lastSaveTime = 0; // for force save
        optionsSave();

        // Ends the debug counter thread's loop at its next wake-up.
        stopped = true;

        // trackerDb stays null if the year or SDK check in initDB never passed, so it is closed
        // only when it exists.
        if (!isDbMissing())
            trackerDb.close();
        if (AppConfig.DEBUG) logDebug("onDestroy() - service done - destroyed");
    }

    @Override
    public void onRebind(Intent intent) {
        if (AppConfig.DEBUG) logDebug("onRebind()");
        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        if (AppConfig.DEBUG) logDebug("onTaskRemoved()");
        super.onTaskRemoved(intent);
    }

    /**
     * Returned by onStartCommand: sticky by default, so the system restarts the service after
     * killing it, and switched to not-sticky by onDestroy and command 223.
     */
    int startMode = Service.START_STICKY;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AppConfig.DEBUG) logDebug("onStartCommand()");
        // A plain start without any bind also initializes the service; repeated starts return
        // early inside initService.
        initService();
        return startMode;
    }

    public ServiceCallback gpsStateListener = null;
    public ServiceCallback speedListener = null;

    /**
     * gpsStateListener is notified on GPS and satellite state changes, and speedListener on speed
     * updates.
     */
    private void notifyGpsStateListener() {
        if (gpsStateListener != null) {
            gpsStateListener.onTrigger();
        }
    }

    private void notifySpeedListener() {
        if (speedListener != null) {
            speedListener.onTrigger();
        }
    }

    private String getLocalizedString(int resId) {
        return AppConfig.getString(getApplicationContext(), resId);
    }

    /**
     * Used only by the demo loop; real fixes write currentFix.latitude and longitude directly.
     */
    private void setPosition(double latitude, double longitude) {
        currentFix.setPosition(latitude, longitude);
    }

    /**
     * Scales a volume addon with speed: zero at speedVolumeStart, rising linearly to the full
     * speedVolumeAddon at the 55.555557 m/s ceiling and clamped there. For example, with a start
     * of 25 m/s and an addon of 10, a speed of 40 m/s gives delta 30.56, excess 15, multiplier
     * 49.1 and a value of 4.91. The value goes out as command 19 through CwgCommands only when it
     * differs from lastVolume.
     */
    private void setVolumeAddon(float velocity) {
        float multiplier = 0;
        if (velocity >= AppState.settings.speedVolumeStart) {
            volumeAddonActive = true;
            float delta = 55.555557f - AppState.settings.speedVolumeStart; //  200 km/h
            velocity = velocity - AppState.settings.speedVolumeStart;
            multiplier = velocity * 100 / delta;
            if (multiplier > 100) multiplier = 100;

            float finalValue = 0;
            if (multiplier > 0) {
                finalValue = multiplier * AppState.settings.speedVolumeAddon / 100;
            }
            if (finalValue != lastVolume) {
                if (AppConfig.DEBUG) logTagged("Set Volume Addon: " + finalValue, "vbs0");
                CwgCommands.setValue(getApplicationContext(), 19, finalValue);
            }
            lastVolume = finalValue;
        }
        else {
            // Only the first call below the threshold sends the reset; later calls find
            // volumeAddonActive false and do nothing until speed rises again.
            if (volumeAddonActive) {
                volumeAddonActive = false;
                float finalValue = 0;
                lastVolume = finalValue;
                if (AppConfig.DEBUG) logTagged("Reset Volume Addon: " + finalValue, "vbs0");
                CwgCommands.setValue(getApplicationContext(), 19, finalValue);
            }

        }
    }

    /**
     * Demo-mode path for a speed sample: unlike onLocationChanged it skips the speed filters and
     * the satellite gate and pushes the value straight through the fix, trip tracker, distance
     * circle, AppState and the speed listener.
     */
    private void onSpeedUpdate(float speed, float stepDistance) {
        currentFix.setSpeed(speed);
        tripTracker.onSpeedUpdate(speed, stepDistance);
        distanceCircle.update(tripTracker.totalDistance);
        syncNavState();
        notifySpeedListener();
    }

    /**
     * Demo-mode satellite update; a fix counts as available only when more than
     * AppConfig.MIN_SATELLITES satellites are used, the same test onLocationChanged applies to
     * real fixes.
     */
    private void updateGpsStatus(int totalSatellites, int satellitesUse) {
        satelliteStats.available = satellitesUse > AppConfig.MIN_SATELLITES;
        satelliteStats.used = satellitesUse;
        satelliteStats.total = totalSatellites;
        notifyGpsStateListener();
    }

    /**
     * Writes to Logcat under a tag built from the class name and, when debugToFile is set, mirrors
     * the line to DebugLog; nothing is written while AppConfig.DEBUG is off.
     */
    private void logDebug(String message) {
        if (AppConfig.DEBUG) {
            Log.d("SAS-" + getClass().getSimpleName(), message);
            if (AppConfig.debugToFile) DebugLog.write("SAS-" + getClass().getSimpleName() + ": " + message);
        }
    }

    /**
     * Appends the tag in brackets to the message, so tagged lines can be filtered out of the same
     * log stream.
     */
    private void logTagged(String message, String tag) {
        if (AppConfig.DEBUG)
            logDebug(message + " [" + tag + "]");
    }

    /**
     * Turns the geocoder client on or off at runtime. When the feature is off in
     * AppState.geocoder.enabled it only resets the placeholder texts; otherwise it creates the
     * client if needed and, only on an off-to-on change, asks for an immediate update instead of
     * waiting for the next tick. With geocoderByTripState set it is called on every location tick
     * with the tracker's moving flag.
     */
    private void setGeocoderEnabled(boolean enabled) {
        if (!AppState.geocoder.enabled) {
            initGeocoderTexts();
            return;
        }
        createServiceGeocoder();
        if (geocoder == null) return;
        final boolean oldState = geocoder.isEnabled();
        final boolean changed = oldState != enabled;
        geocoder.setEnabled(enabled);
        if (enabled && changed)
            updateGeocoder();
    }

    /**
     * Creates the client lazily, already enabled; an existing client keeps whatever enabled state
     * commands or the trip state gave it.
     */
    private void createServiceGeocoder() {
        if (AppConfig.DEBUG)
            logDebug("createServiceGeocoder()");
        if (!AppState.geocoder.enabled) {
            initGeocoderTexts();
            return;
        }
        if (geocoder == null) {
            geocoder = new Geocoder();
            geocoder.setEnabled(true);
        }
    }

    /**
     * True when strictly more than delay ms have passed since last; with last at 0 it is true on
     * the first call. For example, last set 600 ms ago with a delay of 500 gives true, 500 ms ago
     * gives false.
     */
    private boolean isTimedOut(long last, int delay) {
        long time = System.currentTimeMillis();
        long delta = time - last;
        return delta > delay;
    }

    /**
     * Called on every location tick and by command 202; it passes the latest AppState.nav
     * position, total distance and speed, with false as the last argument.
     */
    private void updateGeocoder() {
        if (AppConfig.DEBUG)
            logTagged("updateGeocoder()", "ds1");
        if (!AppState.geocoder.enabled) {
            initGeocoderTexts();
            return;
        }
        createServiceGeocoder();
        if (geocoder != null) {
            // A client turned off by command 201 or the trip state stays off until turned on.
            if (!geocoder.isEnabled())
                return;

            geocoder.update(AppState.nav.latitude, AppState.nav.longitude, AppState.nav.totalDistance, AppState.nav.speed, false);
        }
    }

    /**
     * Fills the geocoder status and address with localized placeholder texts while the feature is
     * off.
     */
    private void initGeocoderTexts() {
        AppState.geocoder.status = getLocalizedString(R.string.txt_disabled);
        AppState.geocoder.address = getLocalizedString(R.string.txt_see_options);
    }

    /**
     * Weather counterpart of setGeocoderEnabled: placeholder texts when the feature is off, lazy
     * creation otherwise, and an immediate update only on an off-to-on change. Commands 220 and
     * 221 and player event 1 call it.
     */
    private void setWeatherEnabled(boolean enabled) {
        if (!AppState.weather.enabled) {
            initWeatherTexts();
            return;
        }
        createServiceWeather();
        if (weatherClient == null) return;

        final boolean oldState = weatherClient.isEnabled();
        final boolean changed = oldState != enabled;

        weatherClient.setEnabled(enabled);
        if (enabled && changed)
            updateWeather();
    }

    /**
     * Creates the weather client lazily, already enabled; an existing client keeps its current
     * enabled state.
     */
    private void createServiceWeather() {
        if (AppConfig.DEBUG)
            logDebug("createServiceWeather()");

        if (!AppState.weather.enabled) {
            initWeatherTexts();
            return;
        }

        if (weatherClient == null) {
            weatherClient = new WeatherClient();
            weatherClient.setEnabled(true);
        }
    }

    /**
     * Called on every location tick and by command 222 with the latest AppState.nav position and
     * false as the last argument.
     */
    private void updateWeather() {
        if (AppConfig.DEBUG)
            logTagged("updateWeather()", "ds1");
        if (!AppState.weather.enabled) {
            initWeatherTexts();
            return;
        }
        createServiceWeather();
        if (weatherClient != null) {
            // A client turned off by command 221 or player event 1 stays off until turned on.
            if (!weatherClient.isEnabled())
                return;

            weatherClient.update(AppState.nav.latitude, AppState.nav.longitude, false);
        }
    }

    /**
     * Sets the icon to a fixed character together with the localized disabled texts while the
     * weather feature is off.
     */
    private void initWeatherTexts() {
        AppState.weather.icon = "\ue007";
        AppState.weather.summary = getLocalizedString(R.string.txt_disabled);
        AppState.weather.status = getLocalizedString(R.string.txt_see_options);
    }

    /**
     * Demo mode is driven by secondaryLooper, created on first use. Turning it on starts the loop
     * from the current demoValue; turning it off only sets demoStopping, after which each frame
     * lowers demoValue by 2 until it reaches zero, then the loop stops itself and clears demoMode.
     * While demoMode is true, real location fixes are ignored.
     */
    private void setDemoMode(boolean state) {
        if (secondaryLooper == null) {
            initSecondaryLooper();
        }
        if (secondaryLooper == null) return;
        if (state) {
            demoMode = true;
            demoStopping = false;
            secondaryLooper.start();
        }
        else {
            // the demo loop slows down and stops itself
            demoStopping = true;
        }

    }


    /**
     * Runs once per service lifetime. Objects are created, saved options are loaded into them, the
     * sensor handler starts, then events are loaded and GPS started, and finally AppState is
     * marked running and filled with the current values.
     */
    private void initService() {
        if (!initialized) {
            destroying = false;
            // initCreate must run before optionsLoad, because loading writes into tripTracker
            // and distanceCircle, which are created there.
            initCreate();
            optionsLoad();
            if (sensorHandler != null) sensorHandler.start();

            initialized = true;

            if (AppConfig.DEBUG) startDebugCounter();

            // The clients are not created here; these calls only reset the texts for disabled
            // features, and enabled clients are created lazily by the first location tick or a
            // command.
            if (!AppState.geocoder.enabled) {
                initGeocoderTexts();
            }

            if (!AppState.weather.enabled) {
                initWeatherTexts();
            }

            // Events are loaded before GPS starts, so the first position updates find the event
            // list in place.
            loadEvents();

            startGps();

            AppState.service.locationRunning = true;
            syncNavState();
        }
    }

    /**
     * Reloads events.txt from the config folder, clearing the current list only when the file
     * exists; if it is missing the events already held stay. Errors while reading are printed and
     * otherwise ignored.
     */
    private void loadEvents() {
        if (eventLog == null)
            eventLog = new EventLog(this);
        try {
            if (Utils.fileExists("cfg", "events.txt")) {
                // clear old data
                eventLog.events.clear();

                // config file exists
                eventLog.loadFromFile(Utils.getConfigPath() + "events.txt");
                if (AppConfig.DEBUG)
                    eventLog.printStats("From file");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a plain background thread that logs and increments debugCounter every pauseSeconds
     * until stopped is set by onDestroy; initService starts it only while AppConfig.DEBUG is on.
     */
    void startDebugCounter() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopped) {
                    Log.d("SAS-LocationService", " > Service Debug Counter [L]: " + debugCounter + ", cwgPause: " + pauseSeconds);
                    debugRunning = true;
                    debugCounter++;
                    try {
                        TimeUnit.SECONDS.sleep(pauseSeconds);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Creates each helper only if it is still null, so repeated calls keep existing objects and
     * their state. startTime is reset on every call and later saved as last-start. Failures in
     * database creation and in enabling the API client are caught, so the loop, keys and GPS still
     * start.
     */
    private void initCreate() {
        if (AppConfig.DEBUG)
            logDebug("initCreate()");

        startTime = System.currentTimeMillis();
        if (satelliteStats == null)
            satelliteStats = new GpsSatelliteStats();


        if (currentFix == null)
            currentFix = new CurrentFix();

        if (tripTracker == null) {
            tripTracker = new TripTracker(getApplicationContext());
        }

        if (batteryMonitor == null)
            batteryMonitor = new BatteryMonitor(LocationService.this);

        if (dataWriter == null)
            dataWriter = new DataWriter(
                    AppConfig.WRITER_CAPACITY
            );

        if (distanceCircle == null)
            distanceCircle = new DistanceCircle();

        if (sensorHandler == null)
            sensorHandler = new SensorHandler();

        try {
            initDB();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The main loop starts before options are loaded and before GPS is started, so its
        // earliest ticks may see default trip values and no fix.
        initLooper();

        try {
            initApi();
            if (inApiClient != null)
                inApiClient.enable();
        }
        catch (Exception e) {
            e.printStackTrace();
            logDebug("Error can not enable player IN-API");
        }
        initApiKeys();
    }


    /**
     * Reads each key from a config text file: a non-empty file sets the matching has-key flag and
     * its text is used as is, while an empty one leaves the flag false and substitutes a value
     * from keyDecoder. The flags therefore report only whether the file supplied the key. An
     * exception while reading leaves that key's previous values in place.
     */
    private void initApiKeys() {
        if (AppConfig.DEBUG)
            logDebug("initAPIKeys()");
        // Set key for: Google API
        try {
            AppState.apiKeys.googleKey = Utils.readConfigText("googlemap.txt");
            AppState.apiKeys.hasGoogleKey = !AppState.apiKeys.googleKey.isEmpty();
            // If no Google key:
            if (!AppState.apiKeys.hasGoogleKey) {
                AppState.apiKeys.googleKey = AppConfig.DEBUG ?
                        keyDecoder.decode("BK}eX\u007fAk2vNNgZGMPS2mCu\\gEOMRjiNvwH8pd8U")
                        :
                        keyDecoder.decode("BK}eX\u007fBhjnqkJgh;z7S}ctE7^\u007f`hU2nP\\_IjzIU");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Set key for: OpenWeather API
        try {
            AppState.apiKeys.weatherKey = Utils.readConfigText("openweathermap.txt");
            AppState.apiKeys.hasWeatherKey = !AppState.apiKeys.weatherKey.isEmpty();
            // If no OpenWeather key:
            if (!AppState.apiKeys.hasWeatherKey) {
                AppState.apiKeys.weatherKey = keyDecoder.decode("e6fjfk0d4;77ja8eig<?87e5:<le3:7<");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (AppConfig.DEBUG) {
            // These lines test only for null, so they report true also when a key came from the
            // fallback.
            logDebug(" > Google key set: " + (AppState.apiKeys.googleKey != null));
            logDebug(" > OpenWeather key set: " + (AppState.apiKeys.weatherKey != null));
        }

    }

    /**
     * Falls back to the GPS provider name when getBestProvider returns null, so
     * refreshProviderState always has a name to query.
     */
    private String getProviderOrDefault() {
        String currentProvider = getBestProvider();
        if (currentProvider == null)
            currentProvider = LocationManager.GPS_PROVIDER;
        return currentProvider;
    }

    /**
     * Creates trackerDb only while it is null, the system year is at least 2016 and the SDK is at
     * least API 14; otherwise trackerDb stays null and onTickDb calls this again on each db tick,
     * so the database appears once the clock reports such a year.
     */
    private void initDB() {
        if (AppConfig.DEBUG)
            logDebug(" > initDB");
        if (isDbMissing()) {

            lastYear = 0;
            int currYear = Calendar.getInstance().get(Calendar.YEAR);
            if (AppConfig.DEBUG)
                logDebug(" > check system year: " + currYear);

            if (currYear >= 2016) {
                // The existence of the file is only logged; TrackerDatabase is given the path in
                // both cases.
                String dbPath = DialogUtils.getTrackDbPath(true);
                if (FileChecker.exists(dbPath)) {
                    if (AppConfig.DEBUG)
                        logDebug(" > db file exists: " + dbPath);
                }
                else {
                    if (AppConfig.DEBUG)
                        logDebug(" > db file NOT exists: " + dbPath);
                }

                // below API 14 the tracker is not created
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (AppConfig.DEBUG)
                        logDebug("Create DBTracker: " + dbPath);
                    trackerDb = new TrackerDatabase(this, dbPath);
                    lastYear = currYear;
                }
                else {
                    if (AppConfig.DEBUG)
                        logDebug("DBTracked not created (bad SDK version)");
                    trackerDb = null;
                }
            }
            else {
                if (AppConfig.DEBUG)
                    logDebug("Date Year < 2016, DB Not created, wait for good year");
                trackerDb = null;
            }
        }
    }

    private boolean isDbMissing() {
        return trackerDb == null;
    }

    /**
     * Builds the main LoopTimer once and starts it. Frames feed the event log, location ticks do
     * the fix, trip and client work, and db ticks persist state; the state callbacks are left
     * empty.
     */
    private void initLooper() {
        if (AppConfig.DEBUG)
            logDebug("initLooper");
        if (mainLooper == null) {
            mainLooper = new LoopTimer();
            mainLooper.frameListener = new LoopTimer.OnFrameListener() {
                @Override
                public void onFrame(int counter) {
                    // Each frame passes the trip tracker's moving flag to the event log.
                    if (eventLog != null) {
                        eventLog.update(tripTracker.moving);
                    }
                }
            };
            mainLooper.tickListener = new LoopTimer.OnTickListener() {
                @Override
                public void onTickLocation(int counter) {
                    if (destroying)
                        return;

                    if (currentFix == null)
                        return;

                    if (batteryMonitor == null)
                        return;

                    if (dataWriter == null)
                        return;

                    if (batteryMonitor == null)
                        return;

                    // Set on every tick, so the flag stays true for as long as this loop keeps
                    // running.
                    AppState.service.locationRunning = true;

                    // One sample per tick goes to the writer: the current speed and the battery
                    // level rounded to a whole number.
                    dataWriter.write(
                            currentFix.getSpeed(),
                            Math.round(batteryMonitor.getLevel())
                    );
                    if (sensorHandler != null)
                        sensorHandler.update(currentFix.getSpeed(), tripTracker.totalDistance);

                    // Any tick with a usable fix clears the count; only an unbroken run of ticks
                    // without one reaches stopLimit.
                    if (satelliteStats.available) stopCounter = 0;
                    else stopCounter++;

                    // no GPS fix for too long - restart GPS
                    if (stopCounter > stopLimit) {
                        stopCounter = 0;
                        restartGps();
                    }

                    if (eventLog != null) {
                        // Once the loop's counter reaches 10, each tick also calls update with
                        // true, besides the moving flag sent on each frame.
                        if (counter >= 10) {
                            eventLog.update(true);
                        }
                        eventLog.setStopTime(tripTracker.getStopSeconds());
                        eventLog.setMoveTime(tripTracker.getMoveSeconds());
                    }

                    // Stop and move times are rounded to whole seconds before being published.
                    AppState.nav.stopTime = Math.round(tripTracker.getStopSeconds());
                    AppState.nav.moveTime = Math.round(tripTracker.getMoveSeconds());


                    boolean needTripReset = tripDistance == 0 || tripDistance == 0;
                    if (
                            // stopped longer than the limit and speed below the minimum
                            AppState.nav.stopTime / 60 >= AppConfig.TRIP_RESET_MINUTES &&
                                    AppState.nav.speed < AppConfig.MIN_SPEED
                    ) needTripReset = true;
                    // tripDistance starts at 0 in each service lifetime, so the first tick resets
                    // the trip and takes the current total distance as its baseline; later resets
                    // follow a long enough stop at low speed. stopTime holds seconds, so dividing
                    // by 60 compares whole minutes with TRIP_RESET_MINUTES.
                    if (needTripReset) {
                        resetTrip();
                    }

                    // Trip distance is total distance minus the baseline, and seconds is elapsed
                    // ms divided by 1000 in integer arithmetic, so 2999 ms counts as 2 seconds.
                    AppState.trip.distance = Math.abs(AppState.nav.totalDistance - tripDistance);
                    AppState.trip.seconds = Math.round(System.currentTimeMillis() - tripStart) / 1000;

                    // Splits the trip distance into whole kilometres and the remainder in metres:
                    // 12345 m gives kilometers 12 and meters 345.
                    int kilometers = (int)Math.floor(AppState.trip.distance / 1000f);
                    AppState.trip.meters = (int)(AppState.trip.distance - (kilometers * 1000));
                    AppState.trip.maxSpeed = Math.max(AppState.nav.speed, AppState.trip.maxSpeed);
                    // averageSpeed moves halfway toward each new moving sample rather than keeping
                    // a true mean: from 0, samples of 10 then 20 give 5 then 12.5. Ticks at or
                    // below MIN_SPEED only increment stopTicks.
                    if (AppState.nav.speed > AppConfig.MIN_SPEED) {
                        AppState.trip.averageSpeed = (AppState.trip.averageSpeed + AppState.nav.speed) / 2;
                    }
                    else AppState.trip.stopTicks++;


                    if (AppState.options.geocoderByTripState) {
                        setGeocoderEnabled(tripTracker.moving);
                    }

                    // Both clients are asked for an update on every tick; each call first checks
                    // whether the feature and its client are enabled.
                    updateWeather();
                    updateGeocoder();

                    if (AppConfig.DEBUG)
                        logTagged("loop: "  + counter + " (location)", "srv1,srvLoc");
                }

                // Retries database creation, republishes nav state and saves options;
                // optionsSave's one-second throttle applies, so db ticks closer together than that
                // skip the write.
                @Override
                public void onTickDb(int counter) {
                    if (destroying) return;
                    if (isDbMissing())
                        initDB();
                    syncNavState();

                    optionsSave();
                }

                @Override
                public void onTickIdle(int counter) {
                }
            };
            mainLooper.stateListener = new LoopTimer.OnStateListener() {
                @Override
                public void onStart(int counter) {
                }

                @Override
                public void onStop(int counter) {
                }

                @Override
                public void onPause(int counter) {
                }
            };
        }
        if (mainLooper != null)
            mainLooper.start();
    }

    /**
     * Because stopGps nulls locationListener, the following startGps builds a fresh listener and
     * registers it again.
     */
    private void restartGps() {
        if (AppConfig.DEBUG)
            logDebug("GPS_Restart()");
        stopGps();
        startGps();
    }


    /**
     * Registers for location and satellite updates. initGpsManager runs first to get the manager
     * and the initial availability; the location listener is created only if none exists. Without
     * the fine-location permission it returns before adding the satellite listener or requesting
     * updates, and the state listener is not notified. Updates are requested every 300 ms with no
     * minimum distance, from the best provider, from every enabled provider or from the GPS
     * provider only, depending on AppState.features.allGps.
     */
    public void startGps() {
        if (AppConfig.DEBUG)
            logDebug("GPS_Start()");
        AppState.gps.started = true;
        gpsEnabledFlag = false;
        initGpsManager();
        if (locationListener == null) {
            locationListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    if (AppConfig.DEBUG)
                        logDebug("onLocationChanged()");

                    if (destroying) return;
                    if (demoMode) return;

                    boolean gpsSpeedGood = true;

                    if (AppConfig.DEBUG)
                        logDebug(" > location: " + location.toString());

                    // anomalous speed detector
                    float _curr_speed = 0; // speed from GPS
                    if (location.hasSpeed()) {
                        _curr_speed = location.getSpeed();
                        if (AppConfig.DEBUG)
                            logDebug(" > has speed: " + _curr_speed);
                    }
                    else {
                        // Without a speed reading, Utils.calcSpeed derives one from the previous
                        // fix and this one, after a fix time of 0 is replaced with the current
                        // time. On the very first fix there is nothing to compare with, so speed
                        // stays 0 and the fix becomes lastLocation.
                        float step_distance = 0;
                        if (lastLocation != null) {
                            if (location.getTime() == 0) location.setTime(System.currentTimeMillis());
                            step_distance = Utils.calcSpeed(lastLocation, location);
                        } else {
                            lastLocation = new Location(LocationManager.GPS_PROVIDER);
                            lastLocation.set(location);
                        }
                        _curr_speed = step_distance;
                        if (AppConfig.DEBUG)
                            logDebug(" > not has speed (use calc): " + _curr_speed);
                    }


                    // A speed above MAX_SPEED marks the whole fix as bad: its position is still
                    // copied, but speed and stats are reset and no distance is added.
                    if (_curr_speed > AppConfig.MAX_SPEED) {
                        gpsSpeedGood = false;
                    }
                    // Values under MIN_SPEED count as standing still, which also zeroes the step
                    // distance further down.
                    if (_curr_speed < AppConfig.MIN_SPEED) {
                        _curr_speed = 0;
                    }

                    if (AppConfig.DEBUG)
                        logDebug(" > _curr_speed:" + _curr_speed + ", goodSpeed: " + gpsSpeedGood);
                    // Position is copied even for a bad-speed fix, but it reaches AppState only
                    // through a later syncNavState.
                    currentFix.latitude = location.getLatitude();
                    currentFix.longitude = location.getLongitude();


                    if (gpsSpeedGood) {

                        // Converts m/s to km/h: 10 m/s gives 36 km/h.
                        float speedKph = _curr_speed * 3.6f;
                        float stepDistance = 0;

                        // Step distance is the straight-line distance in metres from the previous
                        // accepted fix.
                        if (lastLocation != null) {
                            stepDistance = location.distanceTo(lastLocation); // delta in meters
                        } else {
                            lastLocation = new Location(LocationManager.GPS_PROVIDER);
                            lastLocation.set(location);
                            if (lastLocation.getTime() == 0)
                                lastLocation.setTime(System.currentTimeMillis());
                        }
                        // if stopped
                        if (_curr_speed == 0) stepDistance = 0;

                        if (AppConfig.DEBUG) {
                            logDebug(" > good speed: mps:" + _curr_speed + ", kph:" + speedKph + ", step dist(m): " + stepDistance);
                        }

                        // Speed is set before the satellite check; when that check fails,
                        // resetSpeedData sets it back to 0.
                        currentFix.setSpeed(_curr_speed);

                        // Missing accuracy, altitude or bearing is stored as 0, so later readers
                        // cannot tell a real zero from an absent value.
                        try {
                            // if device has Accuracy (meters)
                            if (location.hasAccuracy()) {
                                currentFix.accuracy = location.getAccuracy();
                            } else {
                                currentFix.accuracy = 0f;
                            }

                            // if device has Altitude (meters above sea level)
                            if (location.hasAltitude()) {
                                currentFix.altitude = location.getAltitude();
                            } else {
                                currentFix.altitude = 0f;
                            }

                            // if device has Bearing (direction of travel in degrees E of due north)
                            if (location.hasBearing()) {
                                currentFix.bearing = location.getBearing();
                            } else {
                                currentFix.bearing = 0f;
                            }
                        } catch (Exception ignored) {
                        }


                        // The satellite counts come from the GPS status listener. With at most
                        // MIN_SATELLITES in use the fix is dropped: speed and stats are reset and
                        // the method returns before lastLocation is updated, so the next accepted
                        // step distance is measured from the older fix.
                        syncGpsState();
                        if (satelliteStats.used > AppConfig.MIN_SATELLITES) {
                            if (AppConfig.DEBUG) logDebug(" > Good satellitesUse: " + satelliteStats.used);

                        } else {
                            if (AppConfig.DEBUG)
                                logDebug(" > Bad satellitesUse: " + satelliteStats.used);
                            resetSpeedData();
                            resetStats();
                            return;
                        }

                        // The tracker gets both speed and step distance; the totalDistance read
                        // next already includes this step.
                        tripTracker.onSpeedUpdate(_curr_speed, stepDistance);
                        if (AppState.settings.speedVolumeUse) setVolumeAddon(_curr_speed);

                        distanceCircle.update(tripTracker.totalDistance);
                        // Only fixes that passed every check become the new reference point.
                        lastLocation.set(location);
                        if (lastLocation.getTime() == 0) {
                            lastLocation.setTime(System.currentTimeMillis());
                        }

                        // Whether a row is actually written depends on the distance and time
                        // spacing in runUpdateDbTracker.
                        if (AppState.features.gpsDb)
                            runUpdateDbTracker();

                        notifySpeedListener();
                        lastSpeedKph = speedKph;
                        lastSpeedMps = _curr_speed;

                        syncNavState();
                        if (eventLog != null)
                            eventLog.updatePosition(currentFix.latitude, currentFix.longitude);
                    } else {
                        // A rejected fix zeroes speed in the fix, tracker and AppState and
                        // republishes the satellite state, leaving lastLocation unchanged.
                        if (AppConfig.DEBUG) logDebug(" > bad speed: " + _curr_speed);
                        resetSpeedData();
                        resetStats();
                        syncGpsState();
                    }

                }

                @Override
                public void onProviderDisabled(String provider) {
                    if (AppConfig.DEBUG)
                        logDebug("onProviderDisabled: " + provider);
                    if (destroying) return;
                    // Provider on, off and status changes all re-read availability from the
                    // manager and notify the state listener.
                    refreshProviderState();
                }

                @Override
                public void onProviderEnabled(String provider) {
                    if (AppConfig.DEBUG)
                        logDebug("onProviderEnabled: " + provider);
                    if (destroying) return;
                    refreshProviderState();
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    if (AppConfig.DEBUG)
                        logDebug("onStatusChanged: " + provider);
                    if (destroying) return;
                    refreshProviderState();

                }
            };
        }

        // if have no permissions - return...
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }


        if (locationManager != null) {
            // A new satellite listener is made on each start. It recounts on every status event:
            // totals are zeroed, then each reported satellite adds to total and, if used in the
            // fix, to used. The counts stay at zero when the permission is missing or no status is
            // returned.
            gpsStatusListener = new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int event) {
                    if (destroying) return;
                    if (satelliteStats == null) return;
                    if (locationManager == null) return;

                    satelliteStats.used = 0;
                    satelliteStats.total = 0;

                    // if have no permissions - return...
                    if (ActivityCompat.checkSelfPermission(LocationService.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    gpsStatus = locationManager.getGpsStatus(gpsStatus);
                    if (gpsStatus != null) {
                        final Iterable<GpsSatellite> satellites = gpsStatus
                                .getSatellites();
                        if (satellites != null) {
                            final Iterator<GpsSatellite> sat = satellites
                                    .iterator();
                            while (sat.hasNext()) {
                                GpsSatellite satellite = sat
                                        .next();
                                satelliteStats.total++;
                                if (satellite.usedInFix()) {
                                    satelliteStats.used++;
                                }
                            }
                        }
                    }

                    // Re-reads availability, publishes the new counts to AppState and notifies the
                    // state listener.
                    refreshProviderState();
                }
            };
            locationManager.addGpsStatusListener(gpsStatusListener);
        }

        // if have no permissions - return...
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        String providerName = "";
        if (locationManager != null) {
            if (AppState.features.allGps) {
                // With allGps, the single best provider is used when one exists; otherwise every
                // enabled provider is registered.
                providerName = getBestProvider();
                if (providerName != null && providerName.length() > 0) {
                    if (AppConfig.DEBUG)
                        logDebug(" > Use best GPS provider: " + providerName);
                    locationManager.requestLocationUpdates(providerName, 300, 0, locationListener);
                }
                else {
                    // try all providers...
                    List<String> providers = locationManager.getProviders(true);
                    // Every enabled provider is registered with the same listener, so fixes from
                    // several providers interleave in onLocationChanged.
                    for(String p : providers) {
                        providerName = p;
                        if (AppConfig.DEBUG)
                            logDebug(" > GPS provider: " + providerName);
                        locationManager.requestLocationUpdates(providerName, 300, 0, locationListener);
                    }
                }
            }
            else {
                // Only the GPS provider is used here; when it is disabled no updates are requested
                // and gpsEnabledFlag stays false until a later start.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    providerName = LocationManager.GPS_PROVIDER;
                }
                else {
                    providerName = "";
                }
                if (providerName.equals("")) {
                    if (AppConfig.DEBUG)
                        logDebug(" > GPS provider :GPS_PROVIDER not enabled!");
                    gpsEnabledFlag = false;
                }
                else {
                    gpsEnabledFlag = true;
                    locationManager.requestLocationUpdates(providerName, 300, 0, locationListener);
                }
            }
        }

        // Notified even when no provider was registered, so listeners see the current
        // availability.
        notifyGpsStateListener();

    }

    /**
     * Resets the satellite stats, obtains the manager once and sets availability from the provider
     * that will be used. It nulls the manager when allGps finds no provider or the enabled check
     * throws, which makes startGps skip listener and update registration. The result is published
     * to AppState at the end.
     */
    private void initGpsManager() {
        if (AppConfig.DEBUG)
            logDebug("initGPSManager()");
        satelliteStats.init();
        if (locationManager == null)
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (AppState.features.allGps) {
            String providerName = getBestProvider();
            if (providerName == null || providerName.length() == 0) {
                locationManager = null;
                satelliteStats.available = false;
            }
            else {
                satelliteStats.available = locationManager.isProviderEnabled(providerName);
            }
        }
        else {
            try {
                satelliteStats.available = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                if (AppConfig.DEBUG)
                    logDebug("Can not get GPS status");
                locationManager = null;
                satelliteStats.available = false;
            }
        }

        syncGpsState();
    }

    /**
     * Without allGps this is the GPS provider name. With it the platform picks among enabled
     * providers for fine accuracy with speed, low power, cost allowed and no altitude or bearing
     * needed, and may return null when none fits, which callers handle.
     */
    private String getBestProvider() {
        String providerName = LocationManager.GPS_PROVIDER;
        if (AppState.features.allGps) {
            Criteria c = new Criteria();
            c.setAccuracy(Criteria.ACCURACY_FINE);
            c.setSpeedRequired(true);
            c.setAltitudeRequired(false);
            c.setBearingRequired(false);
            c.setCostAllowed(true);
            c.setPowerRequirement(Criteria.POWER_LOW);
            providerName = locationManager.getBestProvider(c, true);
        }
        return providerName;
    }

    /**
     * Publishes availability and satellite counts to AppState; skipped while satelliteStats does
     * not exist yet.
     */
    private void syncGpsState() {
        if (satelliteStats != null) {
            AppState.gps.enabled = satelliteStats.available;
            AppState.gps.satellitesTotal = satelliteStats.total;
            AppState.gps.satellitesUsed = satelliteStats.used;
        }
    }

    // copies the current fix and trip values into the shared state
    private void syncNavState() {
        if (destroying) return;
        if (currentFix == null) return;

        AppState.nav.speed = currentFix.getSpeed();
        AppState.nav.speedKmh = currentFix.getSpeedKmh();
        AppState.nav.speedMph = currentFix.getSpeedMph();

        AppState.nav.speedUnits = Formatter.convertSpeed(currentFix.getSpeed());
        AppState.nav.unitsLabel = Formatter.speedUnit();


        // max speed update
        if (AppState.nav.speedKmh > AppState.nav.maxScale) AppState.nav.maxScale += 40;

        // Speed is scaled against maxScale, which grows by 40 at most once per call; with maxScale
        // 120 and 90 km/h the percent is 75, and after a jump from 120 to 170 km/h maxScale
        // becomes 160 and the percent 106 until a later call raises the scale again.
        AppState.nav.speedPercent = AppState.nav.speedKmh * 100 / AppState.nav.maxScale;
        AppState.nav.accuracy = currentFix.accuracy;
        AppState.nav.altitude = currentFix.altitude;
        AppState.nav.bearing = currentFix.bearing;

        AppState.nav.latitude = currentFix.latitude;
        AppState.nav.longitude = currentFix.longitude;
        // Distances and best speed come from the tracker and battery from the monitor; while a
        // source is null the previous AppState values are kept.
        if (tripTracker != null) {
            AppState.nav.totalDistance = tripTracker.totalDistance;
            AppState.nav.distance = tripTracker.distance;
            AppState.records.bestSpeed = tripTracker.bestSpeed;
        }
        if (batteryMonitor != null) {
            AppState.nav.battery = batteryMonitor.getLevel();
            AppState.nav.charging = batteryMonitor.isCharging() ? 1 : 0;
        }
    }

    /**
     * Zeroes only the published speed fields and re-reads the units label; position, distance and
     * the fix itself are left as they are.
     */
    private void resetStats() {
        if (destroying) return;
        AppState.nav.speed = 0;
        AppState.nav.speedKmh = 0;
        AppState.nav.speedMph = 0;

        AppState.nav.speedUnits = 0;
        AppState.nav.unitsLabel = Formatter.speedUnit();
        AppState.nav.speedPercent = 0;
    }

    /**
     * When the manager exists, availability is re-read from the chosen provider and, if it is off,
     * reset() clears the satellite stats; without a manager the current stats are only published
     * and notified.
     */
    public void refreshProviderState() {
        if (destroying) return;
        if (locationManager != null) {
            satelliteStats.available = locationManager.isProviderEnabled(getProviderOrDefault());
            if (!satelliteStats.available) {
                satelliteStats.reset();
            }
        }

        syncGpsState();
        notifyGpsStateListener();
    }

    /**
     * Sets the fix speed to 0, feeds the tracker a sample of zero speed and zero distance and
     * notifies the speed listener; AppState speed fields are left to resetStats.
     */
    public void resetSpeedData() {
        if (destroying) return;
        if (currentFix != null)
            currentFix.setSpeed(0f);
        if (tripTracker != null)
            tripTracker.onSpeedUpdate(0, 0);
        notifySpeedListener();
    }

    /**
     * Unregisters both listeners and drops locationListener so the next startGps creates a new
     * one. Without any location permission it returns right after marking GPS stopped, keeping the
     * listener reference and skipping the speed reset. Outside teardown it zeroes speed and
     * notifies the state listener.
     */
    private void stopGps() {
        noFixCount = 0;
        AppState.gps.started = false;

        if (locationManager != null && locationListener != null) {
            if (AppConfig.DEBUG)
                logDebug("GPS_Stop - Remove GPS updates ()");
            // if have no permissions - return...
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            else {
                try {
                    locationManager.removeUpdates(locationListener);
                    locationManager.removeGpsStatusListener(gpsStatusListener);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                locationListener = null;
            }
        }

        if (!destroying) {
            resetSpeedData();
            notifyGpsStateListener();
        }
    }

    /**
     * Decides whether the latest accepted fix should become a database row: it must lie at least a
     * speed-dependent step from the last written location, and more than 500 ms must have passed
     * since the last write was handed off. The write itself runs on a worker thread.
     */
    private void runUpdateDbTracker() {
        if (AppConfig.DEBUG)
            logDebug("runUpdateDBTracker()");

        if (destroying) return;
        if (isDbMissing())
            return;

        boolean writeLocation = true;

        double distance = 0;
        if (lastDbLocation != null && lastLocation != null) {
            distance = lastDbLocation.distanceTo(lastLocation);
            float speedKmh = currentFix.getSpeedKmh();
            // minimal step between written points grows with speed
            float minStep = 50; // in meters
            if (speedKmh < 7) minStep = 6;
            else if (speedKmh < 20) minStep = 20;
            else if (speedKmh < 30) minStep = 25;
            else if (speedKmh < 40) minStep = 30;
            else if (speedKmh < 50) minStep = 35;
            else if (speedKmh < 60) minStep = 40;
            else if (speedKmh < 70) minStep = 45;
            else if (speedKmh < 80) minStep = 50;

            else if (speedKmh < 100) minStep = 60;
            else if (speedKmh < 120) minStep = 70;
            else if (speedKmh < 220) minStep = 80;

            // At 45 km/h the step is 35 m, so a point 30 m from the last row is skipped and one 36
            // m away is written; at 220 km/h and above the default of 50 m stays.
            writeLocation = (distance >= minStep);
        }
        else {
            // Without both locations the point is written, subject only to the time check.
            if (AppConfig.DEBUG) logDebug(" > null location...");
        }

        try {
            if (writeLocation) {
                if (isTimedOut(lastWriteTime, 500)) {
                    writeDbAsync();
                    // lastWriteTime is stamped whenever a write is handed off, even if
                    // writeDbAsync returned early because a write was running or canWriteDb
                    // refused.
                    lastWriteTime = System.currentTimeMillis();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        if (AppConfig.DEBUG)
            logDebug("Error - write point to DB");
        }

    }

    /**
     * True while a worker thread is writing; writeDbAsync checks it before starting another one.
     */
    private boolean dbWriting = false;
    long lastWriteTime = 0;
    /**
     * Location of the last written row, copied from lastLocation in dbWritePoint. It starts at
     * latitude and longitude 0, so the first distance check measures from that point.
     */
    private Location lastDbLocation = new Location("");
    /**
     * Starts one worker thread per write; dbWriting is set inside the thread, so the check at the
     * top covers writes already running.
     */
    private void writeDbAsync() {
        if (dbWriting) return;
        if (!canWriteDb()) return;

        new Thread() {
            @Override
            public void run() {
                if (AppConfig.DEBUG)
                    logDebug("threadWriteDB - start");
                dbWriting = true;
                if (!isDbMissing()) {
                    try {
                        dbWritePoint();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                dbWriting = false;
            }
        }.start();

    }

    /**
     * Allows a write only while a location listener exists, GPS is marked started and at least 3
     * satellites are in use; with no satellite stats it refuses.
     */
    private boolean canWriteDb() {
        boolean result = false;
        boolean listening = locationListener != null && AppState.gps.started;
        if (satelliteStats != null) {
            if (satelliteStats.used < 3) {
                return false;
            }
            result = listening;
        }
        return result;
    }

    /**
     * Coordinates and speed of the last written row; -1 means no row written yet in this service
     * lifetime.
     */
    private double lastDbLatitude = -1;
    private double lastDbLongitude = -1;
    private int lastDbSpeed = -1;
    /**
     * Runs on the worker thread. It inserts a row into points with the time stamp, position, speed
     * in m/s rounded to an integer, altitude, battery level when known and bearing, skipping the
     * insert at position 0,0 or when the position equals the last row. The writable database is
     * opened for each call and closed afterwards.
     */
    private void dbWritePoint() {
        if (destroying) return;
        if (currentFix == null) return;
        if (satelliteStats == null) return;
        if (!satelliteStats.available) return;
        if (trackerDb == null) return;

        dbWriting = true;

        if (AppConfig.DEBUG)
            logDebug("dbWritePoint()");

        if (AppConfig.DISABLE_DB_WRITE) {
            if (AppConfig.DEBUG)
                logDebug(" > Debug: Disable write to DB");
            return;
        }

        double latitude = currentFix.latitude;
        double longitude = currentFix.longitude;

        int speedValue = Math.round(currentFix.getSpeed());
        // if location not null
        boolean canSave = latitude != 0 || longitude != 0;

        // if this is move (not on parking)
        if (latitude == lastDbLatitude && longitude == lastDbLongitude) {
            canSave = false;
        }

        if (canSave) {
            SQLiteDatabase curr_db = null;
            try {
                curr_db = trackerDb.getWritableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
                if (AppConfig.DEBUG)
                    logDebug("Can not curr_db : getWritableDatabase");
            }
            // A read-only database skips the insert but still updates the last-written values and
            // the reference location.
            if (curr_db != null && !curr_db.isReadOnly()) {
                ContentValues cv = new ContentValues();
                cv.put("stamp", System.currentTimeMillis());
                cv.put("latitude", latitude);
                cv.put("longitude", longitude);
                cv.put("speedMS", speedValue);
                cv.put("altitude", currentFix.altitude);
                if (batteryMonitor != null)
                    cv.put("battery", Math.round(batteryMonitor.getLevel()));
                cv.put("bearing", currentFix.bearing);

                if (!curr_db.isReadOnly()) {
                    long rowID = curr_db.insert("points", null, cv);
                    if (AppConfig.DEBUG)
                        logDebug("row inserted, ID = " + rowID + " : Location: " + latitude + ", " + longitude + ", Speed (MS): " + speedValue);
                }
                else {
                    if (AppConfig.DEBUG)
                        logDebug("Skip row insert : curr_db.isReadOnly()");
                }
            }
            lastDbLatitude = latitude;
            lastDbLongitude = longitude;
            lastDbSpeed = speedValue;

            if (lastDbLocation != null) {
                lastDbLocation.set(lastLocation);
            }
            if (curr_db != null) {
                curr_db.close();
            }
        } else {
            if (AppConfig.DEBUG) logDebug(" > Skip write...");
        }
    }

    /**
     * Time of the last successful save; optionsSave skips calls within 1000 ms of it, and callers
     * set it to 0 to force a write.
     */
    private long lastSaveTime = 0; // in ms

    /**
     * Reads persisted totals, records, stop-timer state and distance-circle values from the app's
     * private preferences. Keys and types mirror optionsSave; a stored value of another type makes
     * its getter throw, which lands in the catch and leaves the values after it unloaded.
     */
    public void optionsLoad() {
        if (AppConfig.DEBUG)
            logTagged("optionsLoad()", "opt-l");

        if (destroying) return;

        try {
            SharedPreferences prefs = getPrefs();

            if (tripTracker != null) {
                // Options are loaded into objects created in initCreate. When tripTracker is
                // still null, its values are silently not loaded.
                tripTracker.totalDistance = prefs.getLong("total-dist2", 0);
                tripTracker.bestSpeed = prefs.getFloat("best-speed", 0);
                tripTracker.best14.value = prefs.getFloat("best14", 0);
                tripTracker.best60.value = prefs.getFloat("best60", 0);
                tripTracker.best100.value = prefs.getFloat("best100", 0);

                if (AppConfig.DEBUG)
                    logTagged(" > load total dist: " + tripTracker.totalDistance, "opt-l");
            }

            // Stop-timer values go to AppState directly, so they load even when tripTracker is
            // null.
            AppState.stopTimer.active = prefs.getBoolean("s-timer-active", false);
            AppState.stopTimer.start = prefs.getLong("s-timer-start", 0);
            AppState.stopTimer.action = prefs.getLong("s-timer-action", 0);
            //
            AppState.stopTimer.distance = prefs.getFloat("s-timer-dist", 0);
            AppState.stopTimer.maxSpeed = prefs.getFloat("s-timer-s-max", 0);
            AppState.stopTimer.averageSpeed = prefs.getFloat("s-timer-s-avr", 0);
            //
            AppState.stopTimer.moveCount = prefs.getInt("s-timer-c-move", 0);
            AppState.stopTimer.parkingCount = prefs.getInt("s-timer-c-parking", 0);
            AppState.stopTimer.pauseCount = prefs.getInt("s-timer-c-pause", 0);

            // The distance circle is restored from its two saved values only when it exists, which
            // initCreate ensures before this runs.
            if (distanceCircle != null) {
                distanceCircle.setStart(prefs.getFloat("dist-circle-start", 0));
                distanceCircle.setCount(prefs.getFloat("dist-circle-count", 0));
            }

            if (AppConfig.DEBUG) {
                logDebug("simple-opt: Pause (Load): " + AppState.stopTimer.paused);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (AppConfig.DEBUG)
                logDebug("Can not load options");
        }
    }

    /**
     * Writes the same keys plus the trip baseline and the start and end stamps in one commit,
     * which blocks until the data is written. The throttle is measured from the last successful
     * save; an exception leaves lastSaveTime unchanged, so the next call tries again.
     */
    public void optionsSave() {
        if (AppConfig.DEBUG)
            logTagged("optionsSave(srv-loc)", "opt-l");

        if (System.currentTimeMillis() - lastSaveTime < 1000) {
            if (AppConfig.DEBUG)
                logTagged(" > skip saving...", "opt-l");
            return;
        }

        try {
            SharedPreferences prefs = getPrefs();
            SharedPreferences.Editor editor = prefs.edit();
            if (tripTracker != null) {
                if (AppConfig.DEBUG)
                    logTagged(" > save total dist: " + tripTracker.totalDistance, "opt-l");
                // The keys and types here must match those read in optionsLoad. The total
                // distance is a long under "total-dist2".
                editor.putLong("total-dist2", tripTracker.totalDistance);

                editor.putFloat("best-speed", tripTracker.bestSpeed);
                editor.putFloat("best14", tripTracker.best14.value);
                editor.putFloat("best60", tripTracker.best60.value);
                editor.putFloat("best100", tripTracker.best100.value);
            }
            // stop timer state
            editor.putBoolean("s-timer-active", AppState.stopTimer.active);
            editor.putLong("s-timer-start", AppState.stopTimer.start);
            editor.putLong("s-timer-action", AppState.stopTimer.action);
            editor.putFloat("s-timer-dist", AppState.stopTimer.distance);
            editor.putFloat("s-timer-s-max", AppState.stopTimer.maxSpeed);
            editor.putFloat("s-timer-s-avr", AppState.stopTimer.averageSpeed);
            editor.putInt("s-timer-c-move", AppState.stopTimer.moveCount);
            editor.putInt("s-timer-c-parking", AppState.stopTimer.parkingCount);
            editor.putInt("s-timer-c-pause", AppState.stopTimer.pauseCount);

            if (distanceCircle != null) {
                editor.putFloat("dist-circle-start", distanceCircle.getStart());
                editor.putFloat("dist-circle-count", distanceCircle.getCount());
            }

            editor.putLong("trip-start", tripStart);
            editor.putLong("trip-dist", tripDistance);

            if (AppConfig.DEBUG) {
                logDebug("simple-opt: Pause (Save): " + AppState.stopTimer.paused);
            }
            // save current time
            editor.putLong("last-end", System.currentTimeMillis());
            // last-start is the time initCreate last ran, and last-end the moment of this save.
            editor.putLong("last-start", startTime);

            editor.commit();
            lastSaveTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
            if (AppConfig.DEBUG)
                logDebug("Can not save options");
        }
    }

    /**
     * Every read and write here uses the app-private preferences file named by
     * AppConfig.PREFS_NAME.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE);
    }



    /**
     * Replaces any existing client, registers it, sends a request and installs two listeners: one
     * for numbered commands and one for player events.
     */
    private void initApi() {
        if (inApiClient != null)
            destroyApi();
        inApiClient = new InApiClient(this, "LocationService");
        inApiClient.register();

        inApiClient.sendRequest();
        inApiClient.commandListener = new InApiClient.ApiCommandListener() {
            @Override
            public void onApiCommand(int cmd, boolean useInt, int intVar, boolean useString, String strVar, boolean useFloat, float floatVar) {
                if (AppConfig.DEBUG)
                    logDebug("onApiCommand (location): Cmd: " + cmd + ", int(" + useInt + " : " + intVar + ") , str(" + useString + " : " + strVar + ") , float(" + useFloat + " : " + floatVar + ") ");
                switch (cmd) {
                    case 1:
                        if (!AppState.gps.started)
                            startGps();
                        break;
                    case 2:
                        stopGps();
                        break;
                    case 3:
                        restartGps();
                        break;
                    case 4:
                        setDemoMode(true);
                        break;

                    case 5:
                        setDemoMode(false);
                        break;
                    case 108:
                        resetTrip();
                        break;
                    case 223:
                        stopGps();
                        startMode = Service.START_NOT_STICKY;
                        // startMode is set to not-sticky first, so the system does not restart the
                        // service after stopSelf.
                        stopSelf();
                        break;
                }
                // Sensor commands 6 to 9 run only when sensorHandler exists; 9 also forces an
                // options save.
                if (sensorHandler != null) {
                    switch (cmd) {
                        case 6:
                            sensorHandler.brake14();
                            break;

                        case 7:
                            sensorHandler.brake60();
                            break;

                        case 8:
                            sensorHandler.updateIndicator();
                            break;

                        case 9:
                            sensorHandler.startGyro();
                            // Zeroing lastSaveTime forces optionsSave to bypass its one-second
                            // throttle.
                            lastSaveTime = 0; // for force save
                            optionsSave();
                            break;
                    }
                }
                // Record edits 103 to 107 need tripTracker; each updates the tracker and AppState
                // and forces a save so the new value survives a restart.
                if (tripTracker != null) {
                    switch (cmd) {
                        case 103:
                            if (AppConfig.DEBUG)
                                logTagged(" > set total dist KM: " + Math.round(floatVar), "opt-l");
                            // floatVar is given in kilometres and stored as whole metres: 12.3456
                            // becomes 12346.
                            tripTracker.totalDistance = Math.round(floatVar * 1000);
                            AppState.nav.totalDistance = tripTracker.totalDistance;

                            lastSaveTime = 0; // for force save
                            optionsSave();
                            break;
                        case 104:
                            tripTracker.bestSpeed = floatVar;
                            AppState.records.bestSpeed = floatVar;
                            lastSaveTime = 0; // for force save
                            optionsSave();
                            break;
                        case 105:
                            tripTracker.best100.set(floatVar, true);
                            AppState.records.best100 = floatVar;
                            lastSaveTime = 0; // for force save
                            optionsSave();
                            break;
                        case 106:
                            tripTracker.best60.set(floatVar, true);
                            AppState.records.best60 = floatVar;
                            lastSaveTime = 0; // for force save
                            optionsSave();
                            break;
                        case 107:
                            tripTracker.best14.set(floatVar, true);
                            AppState.records.best14 = floatVar;
                            lastSaveTime = 0; // for force save
                            optionsSave();
                            break;
                    }
                }

                // geocoder and weather commands are in the 200 range
                if (cmd < 200 || cmd > 299)
                    return;

                // 200 to 202 control the geocoder and 220 to 222 the weather client: enable,
                // disable and update now. A disabled client is skipped by updateGeocoder and
                // updateWeather until a matching enable arrives.
                switch (cmd) {
                    case 200:
                        setGeocoderEnabled(true);
                        break;
                    case 201:
                        setGeocoderEnabled(false);
                        break;
                    case 202:
                        updateGeocoder();
                        break;

                    case 220:
                        setWeatherEnabled(true);
                        break;
                    case 221:
                        setWeatherEnabled(false);
                        break;
                    case 222:
                        updateWeather();
                        break;
                    default:
                }
            }
        };
        // Player event 1 disables weather and stops GPS; event 2 starts GPS again without the
        // started check that command 1 uses and without re-enabling weather.
        inApiClient.playerListener = new InApiClient.ApiCommandListener() {
            @Override
            public void onApiCommand(int eventType, boolean useInt, int intVal, boolean useString, String strVal, boolean useFloat, float floatVal) {
                if (eventType == 1) {
                    setWeatherEnabled(false);
                    stopGps();
                }
                else if (eventType == 2) {
                    startGps();
                }
            }
        };
    }

    /**
     * Unregisters and releases the client and clears the reference; a failure is logged, and the
     * reference stays set if unregister or release throws.
     */
    private void destroyApi() {
        try {
            if (inApiClient != null) {
                inApiClient.unregister();
                inApiClient.release();
                inApiClient = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            logDebug("Error can not destroy IN-API object");
        }
    }

    /**
     * Makes the current total distance the new trip baseline and restarts the trip clock; later
     * ticks report trip distance as total minus this baseline.
     */
    private void resetTrip() {
        tripStart = System.currentTimeMillis();
        tripDistance = AppState.nav.totalDistance;
        AppState.trip.meters = 0;
        AppState.trip.distance = 0;
        AppState.trip.averageSpeed = 0; // average speed
        AppState.trip.maxSpeed = 0; // max speed
        AppState.trip.stopTicks = 0; // counted in the loop while not moving
    }

    // Demo
    private boolean demoMode = false;
    /**
     * Per-frame change of demoValue, flipped between +0.32 and -0.32 at the ends of the ramp.
     */
    private float demoStep = 0.32f;

    /**
     * Builds the demo loop once with an interval of 400. Frames ramp demoValue up by 0.32 past 66
     * and back down to 0, passing it as speed with a fifth of it as step distance, and move the
     * demo position each frame; db ticks cycle the satellite counts.
     */
    private void initSecondaryLooper() {
        if (secondaryLooper != null) return;

        secondaryLooper = new LoopTimer();
        secondaryLooper.setInterval(400);
        secondaryLooper.frameListener = new LoopTimer.OnFrameListener() {
            @Override
            public void onFrame(int counter) {
                if (demoStopping) {
                    demoValue -= 2;
                    if (demoValue <= 0) {
                        onSpeedUpdate(0, 0);
                        secondaryLooper.stop();
                        demoMode = false;
                    }
                    else {
                        onSpeedUpdate(demoValue, demoValue / 5);
                    }
                }
                else {
                    demoValue += demoStep;
                    // Crossing 66 flips the direction: 65.92 plus 0.32 gives 66.24, the step turns
                    // negative, and the ramp runs back down to 0 before turning up again.
                    if (demoValue > 66) {
                        demoStep = -0.32f;
                    }
                    if (demoValue <= 0) {
                        demoValue = 0;
                        demoStep = 0.32f;
                    }
                    onSpeedUpdate(demoValue, demoValue / 5);
                }
                demoLatitude += 0.00008f;
                demoLongitude += 0.0011f;
                setPosition(demoLatitude, demoLongitude);
            }
        };
        secondaryLooper.tickListener = new LoopTimer.OnTickListener() {
            @Override
            public void onTickLocation(int counter) {

            }

            @Override
            public void onTickDb(int counter) {

                // The demo satellite counts climb until demoSatellitesUsed passes 15, then restart
                // at 0 used and 5 total.
                demoSatellitesTotal += 2;
                // From the initial 8 total and 4 used, eleven ticks reach 30 and 15; the twelfth
                // makes used 16, which resets the pair to 5 total and 0 used.
                demoSatellitesUsed++;
                if (demoSatellitesUsed > 15) {
                    demoSatellitesUsed = 0;
                    demoSatellitesTotal = 5;
                }
                updateGpsStatus(demoSatellitesTotal, demoSatellitesUsed);

            }

            @Override
            public void onTickIdle(int counter) {
            }
        };

    }

    /**
     * Demo speed fed to onSpeedUpdate; it carries over between demo runs, so a restart continues
     * from where the last stop left it.
     */
    private float demoValue = 0;
    private int demoSatellitesTotal = 8;
    private int demoSatellitesUsed = 4;
    /**
     * Demo coordinates start here and each frame adds 0.00008 to latitude and 0.0011 to longitude.
     */
    private double demoLatitude = 55.7497406f;
    private double demoLongitude = 37.61836242675781f;
    /**
     * Set by setDemoMode(false); frames then lower demoValue by 2 until the loop stops and
     * demoMode is cleared.
     */
    private boolean demoStopping = false;

}

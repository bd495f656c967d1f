/*
 * Starts the app: it records the application context, then sends the user to WelcomeTestsActivity
 * until the stored "tested-version" equals VERSION_NAME. Otherwise it copies saved prefs into
 * AppState and AppConfig, builds the vehicle logo, fills the screen figures and typefaces, starts
 * LocationService and shows the main layout. The order matters: the logo depends on customLogo and
 * manufId from loadSettings, and the layout comes after the screen and font fields are set.
 */
package com.zenveno.carwebguru;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.zenveno.carwebguru.gps.LocationService;
import com.zenveno.carwebguru.utils.ImageLoader;

/**
 * The launcher: loads the saved settings, sets the screen figures and fonts, starts the location
 * service, and sends a new version to the self-tests first.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is set before the version check, so DebugLog works on the redirect path too.
        AppConfig.appContext = getApplicationContext();
        SharedPreferences prefs = getSharedPreferences(AppConfig.PREFS_NAME, MODE_PRIVATE);
        // A fresh install stores no "tested-version", and the empty default never equals "1.0", so
        // the self-tests always run first.
        if (!AppConfig.VERSION_NAME.equals(prefs.getString("tested-version", ""))) {
            startActivity(new Intent(this, WelcomeTestsActivity.class));
            // Finishing and returning skips the rest of onCreate, so no settings, logo or service
            // are set up on this path.
            finish();
            return;
        }

        loadSettings(prefs);
        // An empty customLogo selects the built-in logo for manufId; otherwise the logo is read
        // from the saved file path.
        AppState.vehicle.logo = AppState.vehicle.customLogo.isEmpty()
                ? ImageLoader.loadLogo(this, AppState.vehicle.manufId, false)
                : ImageLoader.loadFile(AppState.vehicle.customLogo, false);
        loadScreen();
        // This runs on every launch; a service that is already running just receives the start
        // again instead of being created twice.
        startService(new Intent(this, LocationService.class));
        setContentView(R.layout.activity_main);
    }

    private void loadScreen() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        AppState.screen.width = dm.widthPixels;
        AppState.screen.height = dm.heightPixels;
        // A square display counts as portrait, because width must be strictly greater.
        AppState.screen.landscape = dm.widthPixels > dm.heightPixels;
        AppConfig.density = dm.density;
        // createFromAsset throws if the asset is missing, which would stop the launch.
        AppConfig.font = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensedRegular.ttf");
        AppConfig.menuTag = Typeface.createFromAsset(getAssets(), "fonts/awg.ttf");
    }

    /** Reads back what OptionsNewActivity and the service save, under the same keys. */
    static void loadSettings(SharedPreferences p) {
        AppState.vehicle.title = p.getString("car-title", AppState.vehicle.title);
        AppState.vehicle.manufId = p.getInt("car-manuf-id", AppState.vehicle.manufId);
        AppState.vehicle.manufTitle = p.getString("car-manuf-title", AppState.vehicle.manufTitle);
        AppState.vehicle.customLogo = p.getString("car-cust-logo", AppState.vehicle.customLogo);
        AppState.vehicle.modelId = p.getInt("car-model-id", AppState.vehicle.modelId);
        AppState.vehicle.modelTitle = p.getString("car-model-title", AppState.vehicle.modelTitle);
        AppState.vehicle.year = p.getInt("car-year", AppState.vehicle.year);

        // No range check is done here; Formatter shows any code other than 0 or 2 as km/h.
        AppConfig.speedUnit = p.getInt("speed-unit", AppConfig.speedUnit);
        AppConfig.tempUnit = p.getInt("temp-unit", AppConfig.tempUnit);
        // The stored value is a colour int, matching the AppConfig.themeColors default it falls
        // back to.
        AppState.settings.themeColor = p.getInt("color-theme", AppState.settings.themeColor);
        AppState.settings.autocloseTime = p.getInt("autoclose-time", AppState.settings.autocloseTime);
        AppState.settings.screensaverTime = p.getInt("screensaver-time", AppState.settings.screensaverTime);
        AppState.settings.brightnessNight = p.getInt("brightness-night", AppState.settings.brightnessNight);
        AppState.settings.brightnessDay = p.getInt("brightness-day", AppState.settings.brightnessDay);
        AppState.settings.serviceDelay = p.getInt("start-srv-delay", AppState.settings.serviceDelay);
        // This float is in m/s, like the 60 / 3.6 default.
        AppState.settings.speedVolumeStart = p.getFloat("v-b-s-start2", AppState.settings.speedVolumeStart);
        AppState.settings.speedVolumeAddon = p.getInt("v-b-s-addon2", AppState.settings.speedVolumeAddon);
        AppState.records.best100 = p.getFloat("best100", AppState.records.best100);
        AppState.records.best60 = p.getFloat("best60", AppState.records.best60);
        AppState.records.best14 = p.getFloat("best14", AppState.records.best14);

        // The key strings must match the saved ones exactly, including suffixes such as "2"; a
        // changed key silently falls back to the default.
        AppState.settings.showStatusBar = p.getBoolean("show-statusbar", AppState.settings.showStatusBar);
        AppState.settings.screensaverUse = p.getBoolean("screensaver-use", AppState.settings.screensaverUse);
        AppState.settings.autocloseUse = p.getBoolean("autoclose-use", AppState.settings.autocloseUse);
        AppState.settings.startOnBoot = p.getBoolean("start-boot2", AppState.settings.startOnBoot);
        AppState.fullscreen.themeColor = p.getBoolean("fs-win-theme-color", AppState.fullscreen.themeColor);
        AppState.fullscreen.showButtons = p.getBoolean("fs-win-buttons", AppState.fullscreen.showButtons);
        AppState.fullscreen.showInfo = p.getBoolean("fs-win-info", AppState.fullscreen.showInfo);
        AppState.features.mcuDetect = p.getBoolean("use-mcu-detect", AppState.features.mcuDetect);
        AppState.features.bluetooth = p.getBoolean("use-bluetooth", AppState.features.bluetooth);
        // The enable flags for geocoder and weather live in their own state groups but load here
        // with the other options.
        AppState.geocoder.enabled = p.getBoolean("use-geocoder", AppState.geocoder.enabled);
        AppState.features.networkWidgets = p.getBoolean("use-network-widgets", AppState.features.networkWidgets);
        AppState.weather.enabled = p.getBoolean("use-weather", AppState.weather.enabled);
        AppState.features.powerDetect = p.getBoolean("use-power-detect", AppState.features.powerDetect);
        AppState.settings.lowQuality = p.getBoolean("low-quality", AppState.settings.lowQuality);
        AppState.features.gpsDb = p.getBoolean("use-gps-db", AppState.features.gpsDb);
        AppState.features.mirrorDevice = p.getBoolean("mirror-device", AppState.features.mirrorDevice);
        AppState.features.bassBoost = p.getBoolean("use-bass-eff", AppState.features.bassBoost);
        AppState.settings.speedVolumeUse = p.getBoolean("v-b-s-use2", AppState.settings.speedVolumeUse);
        AppState.settings.hideVolumeSlider = p.getBoolean("hide-vol-slider", AppState.settings.hideVolumeSlider);
        AppState.features.allGps = p.getBoolean("all-gps", AppState.features.allGps);
        AppState.settings.restoreBrightness = p.getBoolean("restore-brightness", AppState.settings.restoreBrightness);
        AppState.settings.altBrightness = p.getBoolean("alt-brightness", AppState.settings.altBrightness);
        AppState.settings.keepScreenOn = p.getBoolean("keep-screen-on", AppState.settings.keepScreenOn);
        AppState.features.tts = p.getBoolean("use-tts", AppState.features.tts);
        AppState.features.visualizer = p.getBoolean("use-visualizer2", AppState.features.visualizer);
        AppState.features.visualizerGlobal = p.getBoolean("use-visualizer-global", AppState.features.visualizerGlobal);
        AppState.features.visualizerRandom = p.getBoolean("use-visualizer-random", AppState.features.visualizerRandom);
        AppState.settings.pauseWhenSpeak = p.getBoolean("pause-when-speak", AppState.settings.pauseWhenSpeak);
        AppState.settings.playInBackground = p.getBoolean("play-background", AppState.settings.playInBackground);
        AppState.settings.playOnStart = p.getBoolean("play-on-start", AppState.settings.playOnStart);
        AppState.settings.rememberPlayState = p.getBoolean("rem-play-state", AppState.settings.rememberPlayState);
        AppState.features.advFileScan = p.getBoolean("adv-file-scan", AppState.features.advFileScan);
        AppState.features.disableCwgPlayer = p.getBoolean("dis-cwg-player", AppState.features.disableCwgPlayer);
        AppState.settings.themeAnimation = p.getBoolean("anim-theme", AppState.settings.themeAnimation);
    }
}

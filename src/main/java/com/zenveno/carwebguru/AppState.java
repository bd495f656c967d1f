/*
 * Groups the live state into small classes of public fields, each with one static final instance
 * that screens and the service read and write in place. The final modifier only fixes the
 * reference, so code changes fields and never swaps objects. The field initializers are the
 * fresh-install defaults, because MainActivity.loadSettings passes each current value as the prefs
 * default. It also fills the vehicle, settings, features, records and a few enable flags, while
 * MainActivity.loadScreen fills Screen. ChooseLogoActivity reads logoPicker.
 */
package com.zenveno.carwebguru;

import android.graphics.Bitmap;

/**
 * The app's live state: static groups of public fields, shared by the screens and the service.
 */
public class AppState {

    /**
     * Each key string has its own has-flag, and nothing here ties the flag to the string, so code
     * setting one must set the other.
     */
    public static class ApiKeys {
        public String googleKey = "";
        public boolean hasGoogleKey = false;
        public String weatherKey = "";
        public boolean hasWeatherKey = false;
    }

    public static class Counter {
        public boolean active = false;
        public float distance = 0;
        public float avgSpeed = 0;
        public float maxSpeed = 0;
        public long totalTime = 0;
        public long moveTime = 0;
        public long parkingTime = 0;
    }

    public static class Extras {
        public boolean fullVersion = false;
        public boolean noAds = false;
    }

    public static class Features {
        public boolean advFileScan = false;
        public boolean allGps = false;
        public boolean bassBoost = false;
        public boolean bluetooth = false;
        public boolean disableCwgPlayer = false;
        public boolean gpsDb = false;
        public boolean mcuDetect = false;
        public boolean mcuDevice = false;
        public boolean mirrorDevice = false;
        public boolean networkWidgets = false;
        public boolean powerDetect = false;
        public boolean tts = false;
        public boolean ttsEnglishOnly = false;
        public boolean ttsReady = false;
        public boolean visualizer = false;
        public boolean visualizerGlobal = false;
        public boolean visualizerRandom = false;
    }

    public static class Fullscreen {
        public boolean showButtons = false;
        public boolean showInfo = false;
        public boolean themeColor = false;
    }

    public static class GeocoderState {
        public boolean enabled = false;
        public String address = "";
        public String status = "";
    }

    public static class Gps {
        public boolean enabled = false;
        public boolean started = false;
        public int satellitesTotal = 0;
        public int satellitesUsed = 0;
    }

    /**
     * ChooseLogoActivity reads logoMode once in onCreate to choose its title and show the
     * image-file button, so set it before starting that activity.
     */
    public static class LogoPicker {
        public boolean logoMode = false;
    }

    public static class MainActivityState {
        public boolean isActive = false;
    }

    /**
     * Album art is held both as a Bitmap and as a separate string field, and these are independent
     * fields that are not kept in step here.
     */
    public static class Music {
        public boolean isPlaying = false;
        public String title = "";
        public String artist = "";
        public String album = "";
        public Bitmap albumArt = null;
        public String albumArtEncoded = "";
        public boolean coverMissing = false;
        public String playerName = "";
        public String playerPackage = "";
    }

    /**
     * Speed comes in several parallel fields: speed is raw m/s, the km/h and mph fields are fixed
     * units, and speedUnits follows AppConfig.speedUnit.
     */
    public static class Nav {
        public float speed = 0;          // m/s
        public float speedKmh = 0;
        public float speedMph = 0;
        public float speedUnits = 0;     // in the chosen unit
        public float speedPercent = 0;
        public String unitsLabel = "";
        /**
         * This is in km/h whatever the chosen display unit, so a scale of 200 covers about 55.6
         * m/s.
         */
        public int maxScale = 200;       // km/h of the full speed scale
        public double latitude = 0;
        public double longitude = 0;
        public float accuracy = 0;
        public double altitude = 0;
        public float bearing = 0;
        public int battery = 0;
        public int charging = 0;
        public float distance = 0;       // trip, metres
        public long totalDistance = 0;   // metres
        public long moveTime = 0;        // seconds
        public long stopTime = 0;        // seconds
    }

    public static class Options {
        public boolean geocoderByTripState = false;
        public boolean showRoadLite = false;
    }

    /**
     * The same flag set serves two independent instances, promo and purchased, so a flag set in
     * one has no effect on the other.
     */
    public static class Skins {
        public boolean bitMusic = false;
        public boolean blureMusic = false;
        public boolean captain = false;
        public boolean cassette = false;
        public boolean circles3 = false;
        public boolean curve = false;
        public boolean gridline = false;
        public boolean octa = false;
        public boolean range = false;
        public boolean road = false;
        public boolean spyder = false;
    }

    /**
     * best100, best60 and best14 are restored from prefs keys of the same names.
     */
    public static class Records {
        public float bestSpeed = 0;      // m/s
        public float best100 = 0;        // seconds
        public float best60 = 0;
        public float best14 = 0;
    }

    /**
     * All figures stay 0 until MainActivity.loadScreen runs.
     */
    public static class Screen {
        public int width = 0;
        public int height = 0;
        /**
         * This is true only when width is strictly greater than height, so a square screen counts
         * as portrait.
         */
        public boolean landscape = false;
    }

    public static class Service {
        public boolean locationRunning = false;
    }

    /**
     * All fields except homePackage are overwritten at launch by MainActivity.loadSettings, and a
     * pref that was never saved keeps the value given here.
     */
    public static class Settings {
        /**
         * The stored "color-theme" int replaces this as a colour value, so a saved colour need not
         * be one of the palette entries.
         */
        public int themeColor = AppConfig.themeColors[0];
        public boolean themeAnimation = true;
        public boolean showStatusBar = false;
        public boolean autocloseUse = false;
        public int autocloseTime = 10;
        public boolean screensaverUse = false;
        public int screensaverTime = 60;
        public boolean altBrightness = false;
        public boolean restoreBrightness = false;
        public int brightnessDay = 100;
        public int brightnessNight = 30;
        public boolean keepScreenOn = false;
        public boolean lowQuality = false;
        public boolean hideVolumeSlider = false;
        public boolean pauseWhenSpeak = false;
        public boolean playInBackground = false;
        public boolean playOnStart = false;
        public boolean rememberPlayState = false;
        public boolean startOnBoot = false;
        public boolean speedVolumeUse = false;
        /**
         * 60 / 3.6 gives about 16.67 m/s, which is 60 km/h; the value is saved as a float under
         * "v-b-s-start2".
         */
        public float speedVolumeStart = 60 / 3.6f;  // m/s
        public int speedVolumeAddon = 2;
        public int serviceDelay = 1;                // seconds
        public String homePackage = "";
    }

    public static class StopTimer {
        public boolean active = false;
        public boolean paused = false;
        public long start = 0;
        public long action = 0;
        public float distance = 0;
        public float maxSpeed = 0;
        public float averageSpeed = 0;
        public int moveCount = 0;
        public int parkingCount = 0;
        public int pauseCount = 0;
    }

    public static class Trip {
        public float distance = 0;
        public int meters = 0;
        public long seconds = 0;
        public float maxSpeed = 0;
        public float averageSpeed = 0;
        public int stopTicks = 0;
    }

    public static class Unlocks {
        public boolean extraGauges = false;
        public boolean extraMaps = false;
        public boolean extraMedia = false;
        public boolean extraSkins = false;
        public boolean extraStats = false;
        public boolean extraThemes = false;
        public boolean extraTools = false;
        public boolean extraWidgets = false;
    }

    /**
     * MainActivity.loadSettings restores every field except logo, which MainActivity then builds
     * from customLogo or manufId.
     */
    public static class Vehicle {
        public String title = "";
        public int manufId = 0;
        public String manufTitle = "";
        public int modelId = 0;
        public String modelTitle = "";
        public int year = 0;
        /**
         * While this is empty, the built-in logo for manufId is used; otherwise it is the path of
         * an image file that is loaded instead.
         */
        public String customLogo = "";
        public Bitmap logo = null;
    }

    public static class Warnings {
        public String animationWarning = "";
        public String bassWarning = "";
        public String visualizerWarning = "";
    }

    public static class Weather {
        public boolean enabled = false;
        public String icon = "";
        public String summary = "";
        public String status = "";
    }

    public static class Welcome {
        public boolean isVisible = false;
        public boolean animationEnabled = true;
    }

    /**
     * One shared instance of each group exists, for the life of the process.
     */
    public static final ApiKeys apiKeys = new ApiKeys();
    public static final Counter counter = new Counter();
    public static final Extras extras = new Extras();
    public static final Features features = new Features();
    public static final Fullscreen fullscreen = new Fullscreen();
    public static final GeocoderState geocoder = new GeocoderState();
    public static final Gps gps = new Gps();
    public static final LogoPicker logoPicker = new LogoPicker();
    public static final MainActivityState mainActivity = new MainActivityState();
    public static final Music music = new Music();
    public static final Nav nav = new Nav();
    public static final Options options = new Options();
    public static final Skins promo = new Skins();
    public static final Skins purchased = new Skins();
    public static final Records records = new Records();
    public static final Screen screen = new Screen();
    public static final Service service = new Service();
    public static final Settings settings = new Settings();
    public static final StopTimer stopTimer = new StopTimer();
    public static final Trip trip = new Trip();
    public static final Unlocks unlocks = new Unlocks();
    public static final Vehicle vehicle = new Vehicle();
    public static final Warnings warnings = new Warnings();
    public static final Weather weather = new Weather();
    public static final Welcome welcome = new Welcome();
}

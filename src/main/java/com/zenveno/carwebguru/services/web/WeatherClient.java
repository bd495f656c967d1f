/*
 * Works like Geocoder. update gates requests on the calling thread and records the position and
 * time. A single worker then fetches the current weather JSON and writes the icon, summary and
 * status into the shared AppState.weather. Units follow AppConfig.tempUnit at request time, so a
 * unit change shows on the next fetch. busy keeps one request in flight and drops calls made
 * meanwhile.
 */
package com.zenveno.carwebguru.services.web;

import com.zenveno.carwebguru.AppConfig;
import com.zenveno.carwebguru.AppState;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The current weather at the position, from a weather web API, into AppState.weather: icon glyph,
 * summary (temperature and description) and status (the place). Requests run off the main
 * thread, one at a time, and only after the car moved MIN_METERS or MIN_MS passed (after a
 * failure, once RETRY_MS passed). The base URL comes from the same config file as the Geocoder's.
 */
public class WeatherClient {

    static final String DEFAULT_URL = "https://api.openweathermap.org";
    static final float MIN_METERS = 5000;
    static final long MIN_MS = 600000;
    static final long RETRY_MS = 60000;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean enabled = false;
    private volatile boolean busy = false;
    private double lastLatitude = 0;
    private double lastLongitude = 0;
    private long lastTime = 0;
    private boolean failed = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void update(double latitude, double longitude, boolean force) {
        if (!enabled || busy) return;
        if (latitude == 0 && longitude == 0) return; // no position yet
        if (!force && lastTime != 0) {
            // after a failure it asks again once RETRY_MS passed
            long age = System.currentTimeMillis() - lastTime;
            if (age < RETRY_MS) return;
            // Once RETRY_MS has passed, a failed fetch is retried at once, while a successful one
            // is repeated when 10 minutes have passed or the car has moved 5 km. Example after a
            // success: 3 minutes and 6 km later it asks, 3 minutes and 2 km later it waits, and 11
            // minutes later it asks regardless of distance.
            if (!failed && age < MIN_MS && Geocoder.distance(lastLatitude, lastLongitude, latitude, longitude) < MIN_METERS) return;
        }
        busy = true;
        lastLatitude = latitude;
        lastLongitude = longitude;
        lastTime = System.currentTimeMillis();
        // Read once and captured, so the °F or °C label matches the units requested even if the
        // setting changes while the request runs.
        final boolean fahrenheit = AppConfig.tempUnit == 1;
        final String url = Geocoder.baseUrl(DEFAULT_URL) + "/data/2.5/weather?lat=" + latitude + "&lon=" + longitude
                + "&units=" + (fahrenheit ? "imperial" : "metric") + "&appid=" + Geocoder.encode(AppState.apiKeys.weatherKey);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = new JSONObject(Geocoder.get(url));
                    // A weather array marks a good answer. An error answer keeps the old icon and
                    // summary and shows the API's message, or Error if there is none.
                    if (answer.has("weather")) {
                        JSONObject weather = answer.getJSONArray("weather").getJSONObject(0);
                        // The temperature is rounded to whole degrees: 21.6 becomes 22.
                        long temp = Math.round(answer.getJSONObject("main").getDouble("temp"));
                        AppState.weather.icon = glyph(weather.getString("icon"));
                        AppState.weather.summary = temp + (fahrenheit ? "°F " : "°C ") + weather.getString("description");
                        AppState.weather.status = answer.optString("name");
                    }
                    else {
                        AppState.weather.status = answer.optString("message", "Error");
                    }
                    // Uses the same test as the branch above, so the retry rule applies exactly
                    // when the error branch ran.
                    failed = !answer.has("weather");
                } catch (Exception e) {
                    // Also covers a weather array with missing fields, since getJSONObject,
                    // getDouble and getString throw on them.
                    AppState.weather.status = "No connection";
                    failed = true;
                }
                busy = false;
            }
        });
    }

    public void destroy() {
        enabled = false;
        executor.shutdownNow();
    }

    /**
     * A weather symbol for the API's icon code ("01d" clear ... "50n" mist).
     */
    static String glyph(String icon) {
        // Only the first two characters matter, so day and night codes share a symbol. Codes
        // shorter than two characters fall to the default.
        switch (icon.length() >= 2 ? icon.substring(0, 2) : "") {
            case "01": return "\u2600";
            case "02": case "03": case "04": return "\u2601";
            case "09": case "10": return "\u2614";
            case "11": return "\u26a1";
            case "13": return "\u2744";
            default: return "\u2248";
        }
    }
}

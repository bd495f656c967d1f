/*
 * Decides when a reverse-geocoding lookup is due and sends it. update runs the gating on the
 * calling thread, records the position and time before sending, and hands the HTTP call to a
 * single worker thread. The worker parses the JSON answer and writes the address and status into
 * the shared AppState.geocoder. busy is set before the request is handed over and cleared by the
 * worker, so at most one request is in flight and calls made meanwhile are dropped, not queued.
 * The static helpers are reused by WeatherClient.
 */
package com.zenveno.carwebguru.services.web;

import android.location.Location;

import com.zenveno.carwebguru.AppState;
import com.zenveno.carwebguru.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The address of the position, from a reverse geocoding web API, into AppState.geocoder. Requests
 * run off the main thread, one at a time, and only once MIN_MS passed and the car moved
 * MIN_METERS (after a failure, once MIN_MS passed). The API's base URL comes from the config
 * file API_URL_FILE (beside the key files), else the real API's.
 */
public class Geocoder {

    static final String API_URL_FILE = "api-url.txt";
    static final String DEFAULT_URL = "https://maps.googleapis.com";
    static final float MIN_METERS = 100;
    static final long MIN_MS = 15000;

    /**
     * A single worker thread runs requests one after another; destroy stops it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean enabled = false;
    /**
     * Marked volatile because the worker thread clears it while the calling thread reads it.
     */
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

    /**
     * force skips the time and distance checks but not the enabled, busy and no-position checks.
     */
    public void update(final double latitude, final double longitude, float totalDistance, float speed, boolean force) {
        if (!enabled || busy) return;
        if (latitude == 0 && longitude == 0) return; // no position yet
        // A lastTime of 0 means no request has been made yet, so the first real position always
        // goes out.
        if (!force && lastTime != 0) {
            // after a failure the same place is asked again, once MIN_MS passed
            if (System.currentTimeMillis() - lastTime < MIN_MS) return;
            // Example: a last request 20 s ago at a place 80 m away is skipped, while one 120 m
            // away is sent.
            if (!failed && distance(lastLatitude, lastLongitude, latitude, longitude) < MIN_METERS) return;
        }
        busy = true;
        lastLatitude = latitude;
        lastLongitude = longitude;
        // Recorded before the answer arrives, so a slow or failed request still starts the MIN_MS
        // wait.
        lastTime = System.currentTimeMillis();
        // The base URL is read from the config file on every request, so a change to the file
        // takes effect on the next call.
        final String url = baseUrl(DEFAULT_URL) + "/maps/api/geocode/json?latlng=" + latitude + "," + longitude
                + "&key=" + encode(AppState.apiKeys.googleKey);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = new JSONObject(get(url));
                    String status = answer.getString("status");
                    JSONArray results = answer.optJSONArray("results");
                    // The first result is taken as the address. When results is missing or empty,
                    // the previous address stays and only the status changes.
                    if (results != null && results.length() > 0)
                        AppState.geocoder.address = results.getJSONObject(0).getString("formatted_address");
                    AppState.geocoder.status = status;
                    // Any status other than OK counts as a failure, which lets the next call skip
                    // the distance test.
                    failed = !"OK".equals(status);
                } catch (Exception e) {
                    // Network errors, unparsable JSON and a missing status field all end here and
                    // show as no connection.
                    AppState.geocoder.status = "No connection";
                    failed = true;
                }
                // Cleared only after AppState is written, on both the success and the exception
                // path, so the next request cannot start before this one's result is stored.
                busy = false;
            }
        });
    }

    public void destroy() {
        enabled = false;
        executor.shutdownNow();
    }

    static float distance(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        float[] meters = new float[1];
        // Android's distanceBetween writes the distance in metres into meters[0].
        Location.distanceBetween(fromLatitude, fromLongitude, toLatitude, toLongitude, meters);
        return meters[0];
    }

    static String baseUrl(String defaultUrl) {
        String url = Utils.readConfigText(API_URL_FILE).trim();
        if (url.isEmpty()) url = defaultUrl;
        // A trailing slash is dropped so that appending a path that starts with / does not give a
        // double slash.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            // If encoding fails, the request is sent with an empty key value.
            return "";
        }
    }

    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // For status 400 and above the error body is read instead, so the caller still gets
            // the JSON error text rather than an exception.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            // disconnect runs even when reading throws.
            connection.disconnect();
        }
    }
}

/*
 * Collects event lines from a text file into a public list and tracks a moving flag, the last stop
 * and move durations and the last position. Output comes only from a change of the moving flag, a
 * stats call and destroy, and all of it goes through log. setStopTime and setMoveTime should be
 * called before update flips the flag, because update reports whichever duration is held at that
 * moment.
 */
package com.zenveno.carwebguru.events;

import android.content.Context;
import android.util.Log;

import com.zenveno.carwebguru.AppConfig;
import com.zenveno.carwebguru.DebugLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the events of cfg/events.txt (one a line; blank lines and lines starting with # are
 * skipped) and the move, stop and position state the service feeds it, and logs the changes.
 * Nothing gives an event an effect: they are only loaded, held and logged.
 */
public class EventLog {

    public final List<String> events = new ArrayList<>();

    private boolean moving = false;
    private float stopTime = 0;
    private float moveTime = 0;
    private double latitude = 0;
    private double longitude = 0;

    public EventLog(Context context) {
    }

    /**
     * Each kept line is trimmed and appended, so calling this twice adds duplicates. A missing
     * file throws from FileReader to the caller, and try-with-resources closes the reader either
     * way.
     */
    public void loadFromFile(String path) throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) events.add(line);
            }
        }
    }

    public void printStats(String source) {
        log(source + ": " + events.size() + " events");
    }

    public void update(boolean moving) {
        // Repeated calls with the same flag log nothing; only a transition does. For example, a
        // start of moving with stopTime 12.6 logs "stood 13 s".
        if (moving == this.moving) return;
        this.moving = moving;
        log(moving ? "move (stood " + Math.round(stopTime) + " s)" : "stop (moved " + Math.round(moveTime) + " s)");
    }

    public void setStopTime(float seconds) {
        stopTime = seconds;
    }

    public void setMoveTime(float seconds) {
        moveTime = seconds;
    }

    public void updatePosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void destroy() {
        log("destroy at " + latitude + ", " + longitude);
        events.clear();
    }

    /**
     * Logcat output needs AppConfig.debug, and the file copy also needs AppConfig.debugToFile.
     */
    private void log(String message) {
        if (AppConfig.debug) {
            Log.d("SAS-EventLog", message);
            if (AppConfig.debugToFile) DebugLog.write("SAS-EventLog: " + message);
        }
    }
}

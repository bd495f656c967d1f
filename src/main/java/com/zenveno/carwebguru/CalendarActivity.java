/*
 * Shows the recorded track points for the current month as a day list, a row of day buttons, a
 * speed timeline and a map. onCreate checks network state once to decide whether the map is a web
 * page built by renderOnlineMap or a bitmap from MapRenderer. It then sets up the views, selects
 * today through initDate and starts DayCountTask to count the points on each day. showDate is the
 * central step that every day pick, slider release and deletion goes through. It stores the chosen
 * hours in startHour/endHour, and clearDay and exportToKml reuse them later. Every query selects
 * rows of the points table by millisecond stamp ranges built with toMillis.
 */
package com.zenveno.carwebguru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.zenveno.carwebguru.analytics.Analytics;
import com.zenveno.carwebguru.db.TrackerDatabase;
import com.zenveno.carwebguru.graphics.MapRenderer;
import com.zenveno.carwebguru.utils.DialogUtils;
import com.zenveno.carwebguru.utils.FileChecker;
import com.zenveno.carwebguru.utils.ViewUtils;
import com.zenveno.carwebguru.views.TimelineRangeView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

public class CalendarActivity extends Activity {

    /**
     * Set only by initOnlineMode, so it stays null in offline mode; renderOnlineMap, its only
     * user, is reached only when onlineMode is true.
     */
    WebView webView;

    private ModelAdapter dayAdapter;
    private ListView daysList;

    /**
     * Running per-day count task, or null; cancelDayTask clears it before loadDayCounts starts a
     * new one.
     */
    DayCountTask dayTask = null;

    TimelineRangeView timeline = null;

    /**
     * Selected date; month is 0-based as in Calendar, so it can index
     * DateFormatSymbols.getMonths() and feed toMillis directly.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;

    /**
     * Hour range used by the map, the KML export and the deletion; showDate overwrites it on every
     * call, and an endHour of 24 means the following midnight once passed through toMillis.
     */
    private int startHour = 0;
    private int startMinute = 0;
    private int endHour = 23;
    private int endMinute = 59;

    /**
     * Set once in onCreate from isNetworkAvailable and never rechecked; it chooses between the web
     * map and the bitmap map.
     */
    private boolean onlineMode = false;

    private boolean menuCompact = true;

    /**
     * Last valid point written by renderOnlineMap; the values survive between renders and also
     * give the position of the final 'A' marker.
     */
    double lastLatitude = 0;
    double lastLongitude = 0;
    double lastStamp = 0;

    /**
     * Debug sliders whose progress values are passed to showDate as the start and end hours.
     */
    SeekBar seekFrom = null;
    SeekBar seekTo = null;

    // класс-задача для выполнения функции в отдельном потоке
    private class DayCountTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled by loadDayCounts before execute; dbPath must be set by then because onPreExecute
         * reads it.
         */
        public ModelAdapter adapter;
        /**
         * Serves both as the stop flag for the loop in doInBackground and as the marker for a
         * missing database set in onPreExecute.
         */
        public boolean cancelled = false;
        public String dbPath = "";
        TrackerDatabase dbHelper = null;
        /**
         * Copies of the activity's year and month taken on the UI thread in onPreExecute, so the
         * background loop counts the month that was shown when the task started.
         */
        private int year = 0;
        private int month = 0;

        protected void onPreExecute() {
            super.onPreExecute();
            logDebug("task - start");

            // cancelled starts true and turns false only when the database file exists, so a
            // missing file makes doInBackground return at once without touching the null dbHelper.
            cancelled = true;
            showWait(true);

            year = CalendarActivity.this.year;
            month = CalendarActivity.this.month;

            if (FileChecker.exists(dbPath)) {
                dbHelper = new TrackerDatabase(CalendarActivity.this, dbPath);
                cancelled = false;
            }

        }

        /**
         * Runs one count query per adapter item, each day spanning toMillis(..., 0) to
         * toMillis(..., 24). Hour 24 rolls over to 00:00 of the next day in the lenient Calendar,
         * and both ends are inclusive, so a point stamped exactly at the next midnight counts for
         * both days. Items are changed in place and only appear on screen after onPostExecute
         * notifies the adapter.
         */
        protected Void doInBackground(Void... unused) {
            if (cancelled) {
                return null;
            }

            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // The loop also checks cancelled, so cancelDayTask stops it between days; the database
            // is still closed after the loop.
            for (int i = 0; (i < adapter.items.size() && !cancelled); i++) {


                ModelItem item = (ModelItem) adapter.getItem(i);
                long stampStart = CalendarActivity.toMillis(year, month, item.day, 0);
                long stampFinish = CalendarActivity.toMillis(year, month, item.day, 24);

                String sql = "select count(*) from points where " +
                        "(stamp >= " + String.valueOf(stampStart) + ") and " +
                        "(stamp <= " + String.valueOf(stampFinish) + ")";

                Cursor cursor = db.rawQuery(sql, null);

                // count(*) always yields exactly one row, so moveToFirst needs no check.
                cursor.moveToFirst();
                int recordCount = cursor.getInt(0);
                cursor.close();

                // Days with points get state 'T' and a count; recordCount is what updateDayButtons
                // reads to decide which days get a button. An empty day keeps the state it was
                // created with.
                if (recordCount > 0) {
                    item.state = "T";
                    item.subtitle = AppConfig.getString(getApplicationContext(), R.string.txt_records)
                            + ": "
                            + recordCount;
                    item.recordCount = recordCount;
                } else {
                    item.subtitle = AppConfig.getString(getApplicationContext(), R.string.txt_empty);
                    item.recordCount = 0;
                }
            }

            dbHelper.close();

            return (null);
        }

        /**
         * Runs on the UI thread only if the task was not cancelled through cancel(true). It
         * refreshes the list, rebuilds the day buttons around the current day and hides the
         * spinner shown in onPreExecute.
         */
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            adapter.notifyDataSetChanged();
            updateDayButtons(day);

            showWait(false);
            logDebug("task - end");
        }
    }


    /**
     * Only restyles existing buttons and relies on updateDayButtons having stored each button's
     * day as an Integer tag; until the first count task finishes, the panel is empty and nothing
     * changes.
     */
    private void highlightButton(int selectedDay) {
        LinearLayout placeholder = findViewById(R.id.panel_buttons_compact);

        for (int i = 0; i < placeholder.getChildCount(); i++) {
            Button b = (Button)placeholder.getChildAt(i);
            int day = (int)b.getTag();
            b.setBackgroundResource(day == selectedDay ? R.drawable.marker_race_active : R.drawable.key);
        }

    }

    /**
     * Builds an inclusive SQL stamp filter for the selected date taken from the fields. Example:
     * hours 8 and 12 give stamps from 08:00:00.000 to 12:00:00.000 local time, so a point at
     * exactly 12:00:00.000 is included; hours 0 and 24 cover the whole day plus the next midnight.
     */
    public String buildStampRange(int startHour, int endHour) {
        long stampStart = toMillis(this.year, this.month, this.day, startHour);
        long stampFinish = toMillis(this.year, this.month, this.day, endHour);
        return "(stamp >= " + String.valueOf(stampStart) + ") and (stamp <= " + String.valueOf(stampFinish) + ")";
    }

    /**
     * Returns the distance in metres from Location.distanceTo; renderOnlineMap uses it to break
     * the track where consecutive points lie more than 250 m apart.
     */
    private double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        Location locationA = new Location("point A");

        locationA.setLatitude(lat1);
        locationA.setLongitude(lng1);

        Location locationB = new Location("point B");

        locationB.setLatitude(lat2);
        locationB.setLongitude(lng2);

        return locationA.distanceTo(locationB);

    }

    /**
     * Refreshes the labels, toast, timeline and map for the given day and hour range, and keeps
     * the range in startHour/endHour for later export or deletion. The timeline always gets the
     * whole day (hours 0 to 24) while the map gets only hour1 to hour2, so narrowing the range
     * keeps the full day's speed profile visible.
     */
    private void showDate(int year, int month, int day, int hour1, int hour2) {
        logDebug("setFocusedDate(Y:" + year + ", M:" + month + ", D:" + day + ", H1:" + hour1 + ", H2:" + hour2 + ")");

        final Calendar c = Calendar.getInstance();

        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] monthsList = dfs.getMonths();
        // month must be 0 to 11 here, because getMonths() is indexed by the Calendar month.
        String sMonth = monthsList[month];

        ViewUtils.setText(R.id.lbl_day, this, String.valueOf(day));
        ViewUtils.setText(R.id.lbl_month, this, sMonth);
        ViewUtils.setText(R.id.lbl_year, this, String.valueOf(year));

        this.startHour = hour1;
        this.startMinute = 0;

        this.endHour = hour2;
        this.endMinute = 59;
        int shownEndHour = hour2;

        // An end hour of 24 is shown as 23:59. endHour keeps 24, so later calls that pass endHour
        // back in still reach the next midnight.
        if (hour2 == 24) {
            shownEndHour = 23;
            this.endMinute = 59;
        }


        // The toast uses unpadded numbers, so midnight reads 0:0, while lbl_time below pads it to
        // 00:00.
        showToast(String.valueOf(day) + " " +
                sMonth +
                " " +
                String.valueOf(year) +
                " (" +
                String.valueOf(this.startHour) +
                ":" +
                String.valueOf(this.startMinute) +
                " - " +
                String.valueOf(shownEndHour) +
                ":" +
                String.valueOf(this.endMinute) +
                ")"
        );


        ViewUtils.setText(R.id.lbl_time, this,
                (String.format("%02d", this.startHour) +
                        ":" +
                        String.format("%02d", this.startMinute) +
                        " - " +
                        String.format("%02d", shownEndHour) +
                        ":" +
                        String.format("%02d", this.endMinute)
                )
        );

        String dbPath = DialogUtils.getTrackDbPath(true);
        boolean fileFound = FileChecker.exists(dbPath);

        if (fileFound) {
            TrackerDatabase dbHelper = new TrackerDatabase(this, dbPath);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // Cleared only when the file exists; otherwise the previous points stay and invalidate
            // below just redraws them.
            timeline.clearPoints();

            String sql = "select * from points where " + buildStampRange(0, 24) + " order by stamp DESC";
            logDebug(" > SQL: " + sql);
            Cursor cursor = db.rawQuery(sql, null);

            // Rows come newest first; each adds its stamp and its speed converted by
            // Formatter.convertSpeed.
            if (cursor.moveToFirst()) {
                logDebug(" > readed " + cursor.getCount() + " records");

                int COLUMN_ID = cursor.getColumnIndex("id");
                int COLUMN_LONGITUDE = cursor.getColumnIndex("longitude");
                int COLUMN_LATITUDE =  cursor.getColumnIndex("latitude");
                int COLUMN_SPEED = cursor.getColumnIndex("speedMS");
                int COLUMN_STAMP = cursor.getColumnIndex("stamp");
                int COLUMN_BATTERY = cursor.getColumnIndex("battery");

                while (!cursor.isAfterLast()) {
                    float speed = cursor.getFloat(COLUMN_SPEED);
                    long stamp = cursor.getLong(COLUMN_STAMP);

                    timeline.addPoint(stamp, Formatter.convertSpeed(speed));

                    cursor.moveToNext();
                }
            }
            cursor.close();

            // Second query, limited to the chosen hours; its cursor goes to the map code.
            sql = "select * from points where " + buildStampRange(hour1, hour2) + " order by stamp DESC";
            logDebug(" > SQL: " + sql);
            cursor = db.rawQuery(sql, null);
            logDebug(" > readed " + cursor.getCount() + " records");

            // renderOnlineMap closes the cursor it is given.
            if (onlineMode) {
                renderOnlineMap(cursor);
            } else {
                MapRenderer renderer = new MapRenderer(this);
                Bitmap bitmap = renderer.render(1024, 600, cursor);
                ImageView imgMap = findViewById(R.id.img_map);
                imgMap.setImageBitmap(bitmap);
            }


            dbHelper.close();
        } else {
            logDebug("Database file not found: " + dbPath);
        }

        timeline.invalidate();
        // Marks the chosen day among the compact day buttons.
        highlightButton(day);
    }

    /**
     * Generates a full HTML page whose script draws the track as polylines coloured by
     * DialogUtils.speedColor once the Maps JavaScript API has loaded and called initMap. The
     * cursor is read newest first, so the first valid point gets the 'B' marker and the oldest
     * gets 'A'. Rows where latitude or longitude is exactly 0 are skipped, and the finished page
     * is loaded into webView.
     */
    private void renderOnlineMap(Cursor cursor) {
        logDebug("showOnlineMap");

        StringBuilder html = new StringBuilder();

        html.append(
                "<!DOCTYPE html><html>" +
                "<head>"
        );

        html.append(
                "<style type='text/css'>" +
                "html, body { height: 100%; margin: 0; padding: 0; background-color: black; color: white;}" +
                "  #map { height: 100%; } " +
                " </style>"
        );

        html.append(
                "</head><body>"
        );

        html.append(
                "<div id='map'></div>" +
                "<script type='text/javascript'>"
        );

        html.append(
                ""
        );

        html.append(""+
            "var map;" +
            "function initMap() {" +
            ""
        );

        html.append("  var styleArray = [{'stylers':[{'hue':'#647D89'},{'invert_lightness':true},{'saturation':-80},{'lightness':55},{'gamma':0.5}]},{'featureType':'water','elementType':'geometry','stylers':[{'color':'#2D333C'}]}];");

        // Points collect in the JavaScript array track, which showTrack draws whenever a segment
        // ends.
        html.append("var track = [];");


        int COLUMN_ID = cursor.getColumnIndex("id");
        int COLUMN_LONGITUDE = cursor.getColumnIndex("longitude");
        int COLUMN_LATITUDE =  cursor.getColumnIndex("latitude");
        int COLUMN_SPEED = cursor.getColumnIndex("speedMS");
        int COLUMN_STAMP = cursor.getColumnIndex("stamp");
        int COLUMN_BATTERY = cursor.getColumnIndex("battery");

        double Lat = 0;
        double Lon = 0;

        // Speed colours of the previous and the current point; a change between them ends a
        // segment.
        int prevColor = 0;
        int currColor = 0;


        // Number of points pushed into the open track array; a track with no points is never
        // drawn.
        int trackSize = 0;

        if (cursor.moveToFirst()) {
            boolean first = true;
            while (!cursor.isAfterLast()) {
                Lat = cursor.getDouble(COLUMN_LATITUDE);
                Lon = cursor.getDouble(COLUMN_LONGITUDE);

                boolean validPoint = ((Lon != 0) && (Lat != 0));

                if (validPoint) {
                    float speed = cursor.getFloat(COLUMN_SPEED);
                    double stamp = cursor.getDouble(COLUMN_STAMP);

                    int bat = cursor.getInt(COLUMN_BATTERY);

                    // lastLatitude, lastLongitude and lastStamp are fields. On the first point
                    // they still hold the previous render's last point, or 0, which is why dis is
                    // zeroed and lastStamp is reset below for that point.
                    double dis = distanceBetween(Lat, Lon, lastLatitude, lastLongitude);
                    currColor = DialogUtils.speedColor(speed);


                    // The map is created at the first valid point and centred there, so every
                    // later script line refers to an existing map. prevColor, dis and lastStamp
                    // are matched to this point, so it cannot start a new segment and is simply
                    // pushed.
                    if (first) {
                        html.append("var startPoint = {lat: " + String.valueOf(Lat) + ", lng: " + String.valueOf(Lon) + "};");
                        html.append("map = new google.maps.Map(document.getElementById('map'), {center: startPoint, zoom: 13, " +
                                "streetViewControl: false, " +
                                "mapTypeId: google.maps.MapTypeId.ROADMAP, " +
                                "styles: styleArray " +
                                "});");

                        html.append(""+
                            "var marker = new google.maps.Marker({position: getLL(" + String.valueOf(Lat) + ", " +String.valueOf(Lon) + "), map: map, label: {text: 'B', color: 'white'}});"
                        );

                        prevColor = currColor;
                        dis = 0;
                        lastStamp = stamp;
                    }


                    // a pause between 9 and 600 minutes gets a duration label and starts a new segment
                    boolean drawLabel = false;
                    // Example: stamps 15 minutes apart give 900000 ms, 900 s and 15 min, which
                    // lies inside the range. A label from formatDuration(900) is then placed at
                    // the previous point, which is the newer end of the pause because rows run
                    // newest first.
                    double stampDiffMs = Math.abs(stamp - lastStamp);
                    double stampDiffSec = stampDiffMs / 1000;
                    double stampDiffMin = stampDiffSec / 60;
                    if ((stampDiffMin > 9) && (stampDiffMin < 600)) {
                        html.append(""+
                            "var marker = new google.maps.Marker({position: getLL(" + String.valueOf(lastLatitude) + ", " +String.valueOf(lastLongitude) + "), map: map, label: {text: '" + Formatter.formatDuration((int)stampDiffSec) + "', color: 'white'}});");
                        drawLabel = true;
                    }

                    // A segment ends on a pause label, on a jump over 250 m or on a change of
                    // speed colour.
                    boolean newSegment = false;
                    if (drawLabel)
                        newSegment = true;
                    if (dis > 250)
                        newSegment = true;
                    if (currColor != prevColor)
                        newSegment = true;


                    if (newSegment) {
                        // After a pause the old track is drawn and a new empty one begins, leaving
                        // a visible gap; the current point is not pushed to either.
                        if (drawLabel) {
                            if (trackSize > 0)
                                html.append("showTrack(track, '" + colorHex(prevColor) + "');");

                            html.append( "var track = [];");
                            trackSize = 0;
                        } else {
                            // On a colour change the current point is pushed to both the closing
                            // and the new track, so differently coloured lines meet at a shared
                            // point. On a jump over 250 m alone, the new track starts empty.
                            if (currColor != prevColor) {
                                html.append("track.push(getLL(" + String.valueOf(Lat) + ", " + String.valueOf(Lon) + "));");
                                trackSize++;
                            }
                            if (trackSize > 0)
                                html.append("showTrack(track, '" + colorHex(prevColor) + "');");

                            html.append( "var track = [];");

                            if (currColor != prevColor) {
                                html.append("track.push(getLL(" + String.valueOf(Lat) + ", " + String.valueOf(Lon) + "));");
                                trackSize = 1;
                            } else {
                                trackSize = 0;
                            }
                        }

                    } else {
                        html.append("track.push(getLL(" + String.valueOf(Lat) + ", " + String.valueOf(Lon) + "));");
                        trackSize++;
                    }

                    // Every valid point becomes the reference for the next point's distance, pause
                    // and colour checks.
                    lastStamp = stamp;
                    lastLatitude = Lat;
                    lastLongitude = Lon;
                    prevColor = currColor;


                    first = false;
                }
                cursor.moveToNext();
            }
        }
        cursor.close();


        // After the loop these fields hold the oldest valid point, which gets the 'A' marker.
        html.append(""+
            "var marker = new google.maps.Marker({position: getLL(" + String.valueOf(lastLatitude) + ", " +String.valueOf(lastLongitude) + "), map: map, label: {text: 'A', color: 'white'}});");

        // Draws the open track; currColor equals prevColor here, the colour of the last pushed
        // points.
        if (trackSize > 0) {
            html.append("showTrack(track, '" + colorHex(currColor) + "');");


        }


        // The helper functions are declared in the same script as initMap, so they exist by the
        // time the API callback runs it.
        html.append(""+
                "" +
                "}" +
                "" +
                "function showTrack(track, color) { var line = new google.maps.Polyline({ strokeColor: color, strokeOpacity: 1.0, strokeWeight: 4, map: map, geodesic: true }); line.setPath(track);}"+
                "function getLL(vLat, vLon) {return {lat:vLat, lng:vLon};}"+

                ""
        );

        html.append("</script>");


        // Because the script loads async and deferred with callback=initMap, initMap runs only
        // after the API has loaded; the key value comes from AppState.apiKeys.
        html.append("<script async defer src='https://maps.googleapis.com/maps/api/js?"+
                apiKeyParam()+"="+AppState.apiKeys.googleKey+"&callback=initMap'></script>");


        html.append(
                "" +
                "</body></html>"
        );

        // With file debugging on, the page is also saved to the export folder so it can be opened
        // in a browser.
        if (AppConfig.debug && AppConfig.debugToFile) {
            FileChecker.saveText(DialogUtils.getExportFolder() + "cal-" + DialogUtils.getDateStamp(true) + ".html", html.toString());
        }

        // The page is passed as a string with an empty base URL; the API script is fetched by its
        // absolute URL.
        webView.loadDataWithBaseURL("", html.toString(), "text/html", "UTF-8","");
    }

    /**
     * Drops the alpha byte of an ARGB int, so 0xFF00FF00 gives #00FF00.
     */
    private String colorHex(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Converts a local date and hour to epoch milliseconds, with minutes, seconds and milliseconds
     * set to zero. month is 0-based. Calendar.getInstance is lenient, so hour 24 becomes 00:00 of
     * the following day and a day past the month's end rolls into the next month.
     */
    public static long toMillis(int year, int month, int day, int hour) {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, day);
        date.set(Calendar.HOUR_OF_DAY, hour);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        return date.getTimeInMillis();
    }

    /**
     * Wires the fixed buttons; failures in export and clearing are caught and reported as toasts
     * instead of ending the activity.
     */
    private void bindButtons() {
        final Button btnExit = findViewById(R.id.btn_exit);

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarActivity.this.finish();
            }
        });

        final Button btnExportKML = findViewById(R.id.btn_export_kml);

        btnExportKML.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logDebug("Export track to KML");
                try {
                    exportToKml();
                } catch (Exception e) {
                    showToast("Can not export track...");
                }
            }
        });

        final Button btnClearDay = findViewById(R.id.btn_clear_day);

        btnClearDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logDebug("Clear current day");
                try {
                    confirmClearDay();
                } catch (Exception e) {
                    showToast("Can not delete tracks...");
                }
            }
        });




    }

    /**
     * Logs under the tag 'SAS-CalendarActivity', and only when AppConfig.debug is set.
     */
    private void logDebug(String msg) {
        if (AppConfig.debug) Log.d("SAS-" + this.getClass().getSimpleName(), msg);
    }
    private void showWait(boolean show) {
        logDebug("setWait: " + show);
        ViewUtils.setVisible(R.id.progress_wait, this, show, true);
    }

    /**
     * Name of the query parameter that carries the key in the Maps script URL.
     */
    private String apiKeyParam() {
        return "key";
    }

    /**
     * Rebuilds the compact day panel from the adapter. The panel is emptied first, then only days
     * whose recordCount is above 0 get a button tagged with the day number. Before the count task
     * has run every count is 0, so the panel stays empty.
     */
    public void updateDayButtons(int selectedDay) {
        LinearLayout placeholder = findViewById(R.id.panel_buttons_compact);
        placeholder.removeAllViews();

        if (dayAdapter == null) return;

        for (int i = 0; i < dayAdapter.items.size(); i++) {
            ModelItem item = (ModelItem) dayAdapter.getItem(i);

            if (item.recordCount > 0) {
                Button b = new Button(this);

                int day = item.day;

                b.setTag(day);
                b.setText(String.valueOf(day));
                b.setTextColor(Color.WHITE);
                b.setBackgroundResource(day == selectedDay ? R.drawable.marker_race_active : R.drawable.key);
                // A tap makes the tagged day current and redraws it with the hour range already
                // held in startHour/endHour.
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int day = (int) v.getTag();

                        CalendarActivity.this.day = day;
                        showDate(year, month, CalendarActivity.this.day, startHour, endHour);

                    }
                });

                placeholder.addView(b);

                // Views added to a LinearLayout receive margin-capable layout params; the margins
                // are 3 units scaled by AppConfig.density, for example 6 px at a density of 2.
                if (b.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) b.getLayoutParams()).setMargins(0, Math.round(3 * AppConfig.density), 0, Math.round(3 * AppConfig.density));
                    b.requestLayout();
                }
            }
        }
    }

    public void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Setting the task's own flag stops its loop between days, and cancel(true) keeps
     * onPostExecute from running for that task.
     */
    private void cancelDayTask() {
        if (dayTask != null) {
            dayTask.cancelled = true;
            dayTask.cancel(true);
            dayTask = null;
        }
    }

    /**
     * Always starts over; adapter and dbPath are set before execute because onPreExecute reads
     * dbPath.
     */
    private void loadDayCounts() {
        cancelDayTask();

        dayTask = new DayCountTask();
        dayTask.adapter = dayAdapter;
        dayTask.dbPath = DialogUtils.getTrackDbPath(true);
        dayTask.execute();
    }

    /**
     * Fills the list with one placeholder item per day of the current month, with subtitle '...'
     * and state 'U', until DayCountTask replaces them. Example: on day 15 of a 30-day month, 30
     * items are added, selectedIndex becomes 14 and the list scrolls to position 14.
     */
    private void initDayList() {

        daysList = findViewById(R.id.list_days);
        dayAdapter = new ModelAdapter(this, daysList);

        daysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                logDebug("Clicked: " + position);

                dayAdapter.selectedIndex = position;
                dayAdapter.notifyDataSetChanged();

                ModelItem item = (ModelItem) dayAdapter.getItem(position);

                day = item.day;
                // Keeps the current hour range.
                showDate(year, month, day, startHour, endHour);

            }
        });

        final Calendar c = Calendar.getInstance();
        String month_name = (String) DateFormat.format("MMMM", new Date());
        int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int currDay = c.get(Calendar.DAY_OF_MONTH);

        for (int i = 1; i <= maxDay; i++) {
            ModelItem item = new ModelItem(String.valueOf(i) + " " + month_name, "...", 0, "U");
            item.day = i;

            if (currDay == i) dayAdapter.selectedIndex = i - 1;

            dayAdapter.add(item);
        }

        dayAdapter.notifyDataSetChanged();
        daysList.smoothScrollToPosition(currDay - 1);
    }

    /**
     * startHour and startMinute are taken from the clock here, but showDate then resets the range
     * to 0..24, so the first view shows all of today.
     */
    private void initDate() {
        logDebug("initDate()");

        final Calendar c = Calendar.getInstance();

        day = c. get(Calendar.DAY_OF_MONTH);
        month = c. get(Calendar.MONTH);
        year = c. get(Calendar.YEAR);
        startHour = c. get(Calendar.HOUR_OF_DAY);
        startMinute = c. get(Calendar.MINUTE);
        endHour = 23;
        endMinute = 59;

        showDate(year, month, day, 0, 24);
    }

    /**
     * Must run before initDate, because showDate uses timeline and, in online mode, the webView
     * found by initOnlineMode.
     */
    private void initInterface() {
        logDebug("initInterface()");


        ViewUtils.setButtonIcon(R.id.btn_menu, this, AppConfig.menuTag, "e");
        ViewUtils.setButtonIcon(R.id.btn_menu_compact, this, AppConfig.menuTag, "e");

        showWait(false);

        timeline = findViewById(R.id.timeline);


        if (onlineMode) {
            initOnlineMode();
        } else {
            initOfflineMode();
        }
    }

    private void initOfflineMode() {
        showToast("Init offline mode");

        ViewUtils.setVisible(R.id.img_map, this, true, true);
        ViewUtils.setVisible(R.id.web, this, false, true);
    }

    /**
     * JavaScript must be enabled because the map page from renderOnlineMap is driven entirely by
     * script.
     */
    private void initOnlineMode() {
        showToast("Init online mode");

        ViewUtils.setVisible(R.id.img_map, this, false, true);

        webView = findViewById(R.id.web);
        webView.setVisibility(View.VISIBLE);

        android.webkit.WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setAllowFileAccess(true);

        // setAllowContentAccess exists only from API level 11, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            webSettings.setAllowContentAccess(true);
        }
    }





    /**
     * clearDay runs only from the positive button; the negative button has no listener and just
     * closes the dialog.
     */
    private void confirmClearDay() {

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(AppConfig.getString(getApplicationContext(), R.string.txt_delete))
                .setMessage(AppConfig.getString(getApplicationContext(), R.string.txt_confirm_clear_day))
                .setPositiveButton(AppConfig.getString(getApplicationContext(), R.string.txt_yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearDay();
                    }

                })
                .setNegativeButton(AppConfig.getString(getApplicationContext(), R.string.txt_no), null)
                .show();
    }

    /**
     * Deletes the selected day's points between startHour and endHour, then redraws the whole day,
     * which also resets the range to 0..24. Nothing happens when the database file is missing.
     */
    private void clearDay() {
        String dbPath = DialogUtils.getTrackDbPath(true);
        boolean fileFound = FileChecker.exists(dbPath);

        if (fileFound) {
            TrackerDatabase dbHelper = new TrackerDatabase(this, dbPath);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            String stRange = buildStampRange(startHour, endHour);
            String sql = "delete from points where " + stRange;
            logDebug("Delete: " + sql);

            db.execSQL(sql);

            dbHelper.close();

            showDate(year, month, day, 0, 24);
        }
    }

    /**
     * Releasing either slider redraws the map with seekFrom as the start hour and seekTo as the
     * end hour; if the start is above the end, the stamp range matches no rows.
     */
    private void initDebugControls() {
        logDebug("initDebug()");

        final Button btnDrawPicture = findViewById(R.id.btn_draw_map);
        btnDrawPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                drawPicture();
            }
        });

        seekFrom = findViewById(R.id.seek_from);
        seekFrom.setProgress(0);
        seekFrom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showDate(year, month, day, seekFrom.getProgress(), seekTo.getProgress());
            }
        });

        seekTo = findViewById(R.id.seek_to);
        seekTo.setProgress(24);
        seekTo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showDate(year, month, day, seekFrom.getProgress(), seekTo.getProgress());
            }
        });


    }

    /**
     * Writes the selected day's points between startHour and endHour as one KML LineString, newest
     * first, skipping any point whose latitude or longitude is 0. Returns false without writing
     * when the database file is missing; the click handler ignores the result.
     */
    private boolean exportToKml() {
        logDebug("exportToKML()");

        String dbPath = DialogUtils.getTrackDbPath(true);
        boolean fileFound = FileChecker.exists(dbPath);

        if (fileFound) {
            TrackerDatabase dbHelper = new TrackerDatabase(this, dbPath);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // month is the 0-based Calendar value, so 1 is added: March appears as 3. This string is
            // also used in the exported file name.
            String trackName = String.valueOf(day) + "-" + String.valueOf(month + 1) + "-" + String.valueOf(year) + " (" + String.valueOf(startHour) + "-" + String.valueOf(endHour) + ")";

            StringBuilder strXML = new StringBuilder();

            strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            strXML.append("<kml xmlns=\"http://earth.google.com/kml/2.2\">\n");
            strXML.append("<Document> \n");
            // KML colours are in aabbggrr order, so ff00ff00 is opaque green.
            strXML.append("<Style id=\"s1\"><LineStyle><color>ff00ff00</color><width>5</width></LineStyle></Style>");

            strXML.append("<Placemark>\n");
            strXML.append("<name>" + AppConfig.getString(getApplicationContext(), R.string.app_name) + " - Track</name>\n");
            strXML.append("<description>" + trackName + "</description>\n");
            strXML.append("<styleUrl>#s1</styleUrl>\n");

            strXML.append("<LineString> <coordinates>");

            String sql = "select * from points where " + buildStampRange(startHour, endHour) + " order by stamp DESC";
            logDebug(" > SQL: " + sql);
            Cursor cursor = db.rawQuery(sql, null);

            int COLUMN_ID = cursor.getColumnIndex("id");
            int COLUMN_LONGITUDE = cursor.getColumnIndex("longitude");
            int COLUMN_LATITUDE =  cursor.getColumnIndex("latitude");
            double Lat = 0;
            double Lon = 0;

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Lat = cursor.getDouble(COLUMN_LATITUDE);
                    Lon = cursor.getDouble(COLUMN_LONGITUDE);
                    boolean validPoint = ((Lon != 0) && (Lat != 0));
                    String sLat = String.valueOf(cursor.getDouble(COLUMN_LATITUDE));
                    String sLon = String.valueOf(cursor.getDouble(COLUMN_LONGITUDE));
                    if (validPoint) {
                        // KML expects "longitude,latitude,altitude"
                        strXML.append(sLon + "," + sLat + ",0 ");
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
            dbHelper.close();

            strXML.append("</coordinates> </LineString>");

            strXML.append("</Placemark>\n");

            strXML.append(" </Document>");
            strXML.append("</kml>");

            // Example: day 5, month index 2 and hours 0 to 24 give a file name that starts with
            // 5-3- and ends with (0-24)-track-line.kml.
            String pathFileName = DialogUtils.getExportFolder() + trackName + "-track-line.kml";
            FileChecker.saveText(pathFileName, strXML.toString());
            showToast(AppConfig.getString(getApplicationContext(), R.string.txt_export_kml) + ": " + pathFileName);

            return true;
        }

        return false;
    }

    /**
     * Draws every stored point, with no date or hour filter, into the bitmap map, and unlike the
     * other readers it does not first check that the database file exists.
     */
    private void drawPicture() {
        logDebug("drawPicture()");

        String dbPath = DialogUtils.getTrackDbPath(true);
        TrackerDatabase dbHelper = new TrackerDatabase(this, dbPath);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from points order by stamp DESC", null);

        MapRenderer renderer = new MapRenderer(this);
        Bitmap bitmap = renderer.render(1024, 600, cursor);

        ImageView imgMap = findViewById(R.id.img_map);
        imgMap.setImageBitmap(bitmap);

        dbHelper.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // полноэкранный режим
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features have to be requested before setContentView, which the platform enforces.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // загрузка интерфейса
        setContentView(R.layout.activity_calendar);

        // onlineMode must be known before initInterface, which picks the web map or the bitmap map
        // from it.
        onlineMode = isNetworkAvailable();




        // инициализация
        initInterface();

        bindButtons();
        initDate();

        // initDayList follows initDate, so the first showDate runs before the adapter exists;
        // loadDayCounts needs the adapter and therefore comes after it.
        initDayList();

        initDebugControls();

        loadDayCounts();


        // Starts with the compact menu panel showing.
        setMenuCompact(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows exactly one of the compact and full menu panels.
     */
    public void setMenuCompact(boolean c) {
        menuCompact = c;
        ViewUtils.setVisible(R.id.panel_menu_compact, this, menuCompact, true);
        ViewUtils.setVisible(R.id.panel_menu_full, this, !menuCompact, true);
    }

    public boolean isMenuCompact() {
        return menuCompact;
    }

    /**
     * Public with a single View parameter, the signature an XML onClick attribute requires; each
     * call toggles between the two panels.
     */
    public void onClickMenu(View v) {
        setMenuCompact(!isMenuCompact());
    }

    public void onResume() {
        super.onResume();
        Analytics.trackScreen(this.getClass().getSimpleName());
    }

    /**
     * Any exception while querying connectivity is treated as being offline.
     */
    private boolean isNetworkAvailable() {
        boolean out = false;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            out = (netInfo != null && netInfo.isConnected());
        } catch (Exception e) {
            out = false;
        }

        return out;
    }
}

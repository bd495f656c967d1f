/*
 * Shows the GPS points recorded for a chosen day of the current month. When a network connection
 * exists at creation, the points are drawn as speed-coloured polylines on a web map; otherwise
 * they are drawn into a rendered bitmap. onCreate picks the mode, fills the day list and starts a
 * background task that counts points per day; that task then adds buttons only for days with
 * records. The day list, the day buttons and both hour seek bars all lead to loadDay, which stores
 * the hour range in fields and redraws the timeline and the map. The year, month, day and hour
 * fields are shared state read by timeRangeFilter, so the delete and export actions act on
 * whatever day and range were last loaded.
 */
package com.zenveno.carwebguru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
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

import com.zenveno.carwebguru.views.TimelineRangeView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

import com.zenveno.carwebguru.db.TrackerDatabase;
import com.zenveno.carwebguru.graphics.MapRenderer;
import com.zenveno.carwebguru.utils.DialogUtils;
import com.zenveno.carwebguru.utils.FileChecker;
import com.zenveno.carwebguru.utils.ViewUtils;

public class CalendarActivity_OLD extends Activity {

    WebView webView;
    /**
     * Holds at most one counting task; startCountTask cancels any earlier one before replacing it.
     */
    DayCountTask countTask = null;
    TimelineRangeView timelineView = null;
    /**
     * timeRangeFilter builds every query bound from these fields, not from loadDay's parameters,
     * so callers assign day before calling loadDay, as the list and button handlers do.
     */
    private int year = 0;
    private int month = 0; // 0 - 11
    private int day = 0; // 1 - 31
    private int startHour = 0; // 0 - 24
    private int startMinute = 0; // 0 - 59
    private int endHour = 23; // 0 - 24
    private int endMinute = 59; // 0 - 59

    /**
     * Set once in onCreate from connectivity; it chooses the web map or the bitmap in both
     * initViews and loadDay.
     */
    private boolean onlineMode = false;
    private boolean compactMenu = true;
    private ListView daysList;
    private ModelAdapter dayAdapter;

    int segmentCount = 0;
    /**
     * Carry the previous accepted point between rows in loadOnlineMap and keep their values across
     * loads; after the loop they hold the oldest point, which gets the finish marker.
     */
    double lastLat = 0;
    double lastLon = 0;
    double lastStamp = 0;

    /**
     * Progress values are whole hours passed straight to loadDay; seekTo starts at 24, meaning the
     * end of the day.
     */
    SeekBar seekFrom = null;
    SeekBar seekTo = null;


    /**
     * timelineView must be looked up here before setToday runs, because loadDay draws into it.
     */
    private void initViews() {
        ViewUtils.setButtonIcon(R.id.btn_menu, this, AppConfig.menuTag, "e");
        ViewUtils.setButtonIcon(R.id.btn_menu_compact, this, AppConfig.menuTag, "e");

        showProgress(false);
        timelineView = findViewById(R.id.timeline);

        if (onlineMode) {
            initOnlineMode();
        } else {
            initOfflineMode();
        }
    }

    /**
     * Builds one item per day of the current month, with a "..." subtitle and state "U" that
     * DayCountTask later replaces. Item i sits at position i-1, so in a 30-day month with today
     * being the 15th, selectedIndex becomes 14 and the list scrolls to position 14.
     */
    private void setupDayList() {

        daysList = findViewById(R.id.list_days);
        dayAdapter = new ModelAdapter(this, daysList);
        daysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {

                // выделить выбранный элемент
                dayAdapter.selectedIndex = arg2;
                dayAdapter.notifyDataSetChanged();

                // The day comes from the item rather than the position, and the current start and
                // end hours are passed on, so a chosen hour range survives a change of day.
                ModelItem item = (ModelItem) dayAdapter.getItem(arg2);
                day = item.day;

                loadDay(year, month, day, startHour, endHour);
            }
        });

        // добавляем текущий месяц
        Calendar mCalendar = Calendar.getInstance();
        // This local string holds the full month name for the current date and hides the month
        // field only inside this method.
        String month = (String) DateFormat.format("MMMM", new Date());
        // getActualMaximum gives the length of the current month, between 28 and 31.
        int lastDay = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int activeDay = mCalendar.get(Calendar.DAY_OF_MONTH);
        for (int i=1; i<=lastDay; i++) {
            ModelItem di = new ModelItem(String.valueOf(i) + " " + month, "...", 0, "U");
            di.day = i;
            if (activeDay == i) dayAdapter.selectedIndex = i-1;
            dayAdapter.add(di);
        }
        dayAdapter.notifyDataSetChanged();

        daysList.smoothScrollToPosition(activeDay-1);
    }


    /**
     * Shows only the bitmap view; loadDay then fills it through MapRenderer.
     */
    private void initOfflineMode() {
        showToast("Init offline mode");
        ViewUtils.setVisible(R.id.img_map, this, true, true);
        ViewUtils.setVisible(R.id.web, this, false, true);

    }

    /**
     * JavaScript must be enabled because the page built in loadOnlineMap is a script that loads
     * the maps API and draws the tracks.
     */
    private void initOnlineMode() {
        showToast("Init online mode");

        ViewUtils.setVisible(R.id.img_map, this, false, true);

        webView = findViewById(R.id.web);
        webView.setVisibility(View.VISIBLE);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);

        ws.setAllowFileAccess(true);

        ws.setAllowContentAccess(true);

    }

    /**
     * Returns true only when an active network exists and reports itself connected. Any exception
     * leaves the result false, so the activity falls back to offline mode.
     */
    private boolean isNetworkConnected() {
        boolean isConnected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if ((ni != null) && ni.isConnected()) {
                isConnected = true;
            }
        } catch (Exception e) {

        }
        return isConnected;
    }


    /**
     * Updates the date and time labels and stores the hour range in fields. When the track
     * database exists, it runs two queries. The first covers the whole day and feeds the timeline,
     * so the timeline always shows 0 to 24. The second covers only the selected hours and feeds
     * the map. When the database file is absent, only the labels, the timeline redraw and the
     * button highlight happen, and timeline points from an earlier load remain.
     */
    private void loadDay(int pYear, int pMonth, int pDay, int pStartHour, int pEndHour) {
        Calendar mCalendar = Calendar.getInstance();
        // Indexed by the zero-based month, so pMonth 0 gives the first month name.
        String month = new DateFormatSymbols().getMonths()[pMonth];
        String day = String.valueOf(pDay);
        String year = String.valueOf(pYear);
        ViewUtils.setText(R.id.lbl_day, this, day);
        ViewUtils.setText(R.id.lbl_month, this, month);
        ViewUtils.setText(R.id.lbl_year, this, year);

        // Minutes are fixed: the start is always :00 and the end :59. The stored range is reused
        // later by deleteDayPoints and exportKml.
        startHour = pStartHour;
        startMinute = 0;

        endHour = pEndHour;
        endMinute = 59;
        int shownEndHour = pEndHour;
        // Hour 24 is displayed as 23:59. endHour and the query below keep 24, so they reach next
        // midnight.
        if (endHour == 24) {
            shownEndHour = 23;
            endMinute = 59;
        }

        // The toast does not pad its numbers, but the label below does: a range from 7 to 24 shows
        // "7:0 - 23:59" in the toast and "07:00 - 23:59" in the label.
        showToast(day + " " + month + " " + year + " (" + String.valueOf(startHour) + ":" + String.valueOf(startMinute) + " - " + String.valueOf(shownEndHour) + ":" + String.valueOf(endMinute) + ")");

        ViewUtils.setText(R.id.lbl_time, this,
                String.format("%02d",startHour) + ":" + String.format("%02d",startMinute)
                + " - "
                + String.format("%02d",shownEndHour) + ":" + String.format("%02d",endMinute)
        );

        final String cDbPath = DialogUtils.getTrackDbPath(true);
        if (FileChecker.exists(cDbPath)) {

            TrackerDatabase pointsDbHelper = new TrackerDatabase(this, cDbPath);
            SQLiteDatabase db = pointsDbHelper.getReadableDatabase();


            // заполняем таймлайн

            timelineView.clearPoints();
            // Rows arrive newest first. Each adds one timeline point, using the speed column
            // converted by Formatter.convertSpeed.
            Cursor c = db.rawQuery("select * from points where " + timeRangeFilter(0, 24) + " order by stamp DESC", null);

            if (c.moveToFirst()) {

                int idColIndex = c.getColumnIndex("id");
                int lonColIndex = c.getColumnIndex("longitude");
                int latColIndex = c.getColumnIndex("latitude");
                int speedColIndex = c.getColumnIndex("speedMS");

                int stampColIndex = c.getColumnIndex("stamp");
                int batteryColIndex = c.getColumnIndex("battery");

                while (!c.isAfterLast()) {

                    float speed = c.getFloat(speedColIndex);
                    long stamp = c.getLong(stampColIndex);

                    timelineView.addPoint(stamp, Formatter.convertSpeed(speed));

                    c.moveToNext();
                }
            }
            c.close();

            // Example: hours 8 and 17 select stamps from 08:00:00.000 to 17:00:00.000 inclusive on
            // the stored day. The label shows 17:59, but the query stops at 17:00.
            c = db.rawQuery("select * from points where " + timeRangeFilter(pStartHour, pEndHour) + " order by stamp DESC", null);

            // loadOnlineMap closes this cursor when it finishes; in offline mode the renderer
            // reads it.
            if (onlineMode) {
                loadOnlineMap(c);
            } else {
                MapRenderer renderer = new MapRenderer(this);
                ImageView imageView = findViewById(R.id.img_map);
                // Renders the selected points into a 1024 by 600 bitmap.
                imageView.setImageBitmap(renderer.render(1024, 600, c));
            }
            pointsDbHelper.close();
        }
        // Sits outside the database check, so the view redraws even when no file exists.
        timelineView.invalidate();

        highlightButton(pDay);
    }

    /**
     * Deletion runs only on Yes; No has a null listener and just dismisses the dialog. The range
     * deleted is the last one loaded, which may be only part of the day.
     */
    private void confirmClearDay() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(AppConfig.getString(getApplicationContext(), R.string.txt_delete))
                .setMessage(AppConfig.getString(getApplicationContext(), R.string.txt_confirm_clear_day))
                .setPositiveButton(AppConfig.getString(getApplicationContext(), R.string.txt_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // тут код удаления дня
                        deleteDayPoints();

                    }
                })
                .setNegativeButton(AppConfig.getString(getApplicationContext(), R.string.txt_no), null).show();
    }



    /**
     * Builds a complete HTML page whose initMap function the maps API calls once it has loaded.
     * Rows come newest first, so the first usable row is the latest point and is marked 'B', and
     * the last one is marked 'A'. Points are grouped into polylines, and a new polyline starts on
     * a speed-colour change, a jump of more than 250 m, or a pause long enough to count as a stop.
     */
    private void loadOnlineMap(Cursor c) {

        StringBuilder sb = new StringBuilder();

        sb.append("<!DOCTYPE html><html><head>");
        sb.append("<style type='text/css'>html, body { height: 100%; margin: 0; padding: 0; background-color: black; color: white;}  #map { height: 100%; }  </style>");
        sb.append("</head><body>");

        sb.append("<div id='map'></div>");

        sb.append("<script type='text/javascript'>");

        sb.append("var map;");

        // method
        sb.append("function initMap() {");

        // map styles
        sb.append("  var styleArray = [{'stylers':[{'hue':'#647D89'},{'invert_lightness':true},{'saturation':-80},{'lightness':55},{'gamma':0.5}]},{'featureType':'water','elementType':'geometry','stylers':[{'color':'#2D333C'}]}];");

        sb.append("var track = [];");

        int idColIndex = c.getColumnIndex("id");
        int lonColIndex = c.getColumnIndex("longitude");
        int latColIndex = c.getColumnIndex("latitude");
        int speedColIndex = c.getColumnIndex("speedMS");

        int stampColIndex = c.getColumnIndex("stamp");
        int batteryColIndex = c.getColumnIndex("battery");

        int trackLength = 0;
        int currentSpeedColor = 0;
        int previousSpeedColor = 0;
        boolean first = true;
        double lat = 0;
        double lon = 0;

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {

                lat = c.getDouble(latColIndex);
                lon = c.getDouble(lonColIndex);

                // A row with zero latitude or longitude is skipped entirely and does not update
                // the last* fields, so the next distance and gap are measured from the previous
                // usable row.
                if (lon == 0 || lat == 0) {
                    c.moveToNext();
                    continue;
                }

                float speed = c.getFloat(speedColIndex);
                double stamp = c.getDouble(stampColIndex);
                int battery = c.getInt(batteryColIndex);

                // Great-circle distance in metres from the previous usable row.
                double distance = distanceMeters(lat, lon, lastLat, lastLon);
                // The last* fields start out at 0, or hold values from a previous load, so the
                // distance and the time gap to the first row are meaningless and are forced to 0.
                if (first) distance = 0;
                if (first) lastStamp = stamp;

                // Each speed is mapped to a colour int; a change of colour between neighbouring
                // rows splits the line.
                currentSpeedColor = DialogUtils.speedColor(speed);

                // The map object must be created in the script before any showTrack call, because
                // showTrack draws onto it. Copying the colour here keeps the first row from
                // counting as a colour change.
                if (first) {
                    sb.append("var startPoint = {lat: " + String.valueOf(lat) + ", lng: " + String.valueOf(lon) + "};");
                    sb.append("map = new google.maps.Map(document.getElementById('map'), {center: startPoint, zoom: 13, streetViewControl: false, mapTypeId: google.maps.MapTypeId.ROADMAP, styles: styleArray });");
                    // add start marker
                    sb.append("var marker = new google.maps.Marker({position: getLL(" + String.valueOf(lat) + ", " + String.valueOf(lon) + "), map: map, label: {text: 'B', color: 'white'}});");
                    previousSpeedColor = currentSpeedColor;
                }

                // Stamps are in milliseconds; abs is needed because rows descend. Example: a gap
                // of 1,800,000 ms is 1800 s, or 30 minutes, which places a stop marker at the
                // previous point labelled with formatDuration(1800).
                double delSeconds = Math.abs((stamp-lastStamp) / 1000);
                double delMinutes = delSeconds / 60;
                boolean addNewTrack = false;
                // a pause between 9 minutes and 10 hours is marked as a stop
                boolean stopDetected = false;

                // Only gaps strictly above 9 minutes and below 600 minutes count as stops. A gap
                // of 600 minutes or more places no marker and does not by itself split the line.
                if (delMinutes > 9) {
                    if (delMinutes < 10*60) {
                        sb.append("var marker = new google.maps.Marker({position: getLL(" + String.valueOf(lastLat) + ", " + String.valueOf(lastLon) + "), map: map, label: {text: '"+ Formatter.formatDuration((int)delSeconds) +"', color: 'white'}});");
                        addNewTrack = true;
                        stopDetected = true;
                    }
                }

                // A jump of more than 250 m splits the line without any stop marker.
                if (distance > 250*1) addNewTrack = true;
                if (!(currentSpeedColor ==  previousSpeedColor)) addNewTrack = true;

                // After a stop, the old track is drawn and the current point starts no line, which
                // leaves a gap from the stop location. On a colour change, the point ends the old
                // track and also begins the new one, so the coloured segments join. On a distance
                // jump with an unchanged colour, the old track is drawn and the current point is
                // left out of every line.
                if (addNewTrack) {
                    if (stopDetected) {
                        if (trackLength > 0) sb.append("showTrack(track, '" + colorToHex(previousSpeedColor) + "');");
                        // Reassigning track in the script leaves the array already passed to
                        // showTrack unchanged.
                        sb.append("var track = [];");
                        trackLength = 0;
                    } else {
                        if (!(currentSpeedColor ==  previousSpeedColor)) {
                            sb.append("track.push(getLL(" + String.valueOf(lat) + ", " + String.valueOf(lon) + "));");
                            trackLength++;
                        }
                        if (trackLength > 0) sb.append("showTrack(track, '" + colorToHex(previousSpeedColor) + "');");
                        sb.append("var track = [];");
                        if (!(currentSpeedColor ==  previousSpeedColor)) {
                            sb.append("track.push(getLL(" + String.valueOf(lat) + ", " + String.valueOf(lon) + "));");
                            trackLength = 1;
                        } else {
                            trackLength = 0;
                        }
                    }
                } else {
                    sb.append("track.push(getLL(" + String.valueOf(lat) + ", " + String.valueOf(lon) + "));");
                    segmentCount = 1;
                    trackLength++;
                }

                // Updated only for usable rows, so the stop marker and the distance always refer
                // to the last drawn point.
                lastStamp = stamp;
                lastLat = lat;
                lastLon = lon;
                previousSpeedColor = currentSpeedColor;
                first = false;

                c.moveToNext();
            }
        }
        c.close();

        // add finish marker
        sb.append("var marker = new google.maps.Marker({position: getLL(" + String.valueOf(lastLat) + ", " + String.valueOf(lastLon) + "), map: map, label: {text: 'A', color: 'white'}});");

        // Draws whatever is still in the final track, in the colour of the last point.
        if (trackLength > 0) {
            sb.append("showTrack(track, '" + colorToHex(previousSpeedColor) + "');");
        }

        // end method
        sb.append("}");

        // Function declarations are hoisted in JavaScript, so initMap can call showTrack and getLL
        // even though they appear later in the page.
        sb.append("function showTrack(track, color) { var line = new google.maps.Polyline({ strokeColor: color, strokeOpacity: 1.0, strokeWeight: 4, map: map, geodesic: true }); line.setPath(track);}");

        sb.append("function getLL(vLat, vLon) {return {lat:vLat, lng:vLon};}");

        // google api loader
        sb.append("</script>");
        // Loads the maps API asynchronously; the callback parameter names initMap, which runs once
        // the library is ready.
        sb.append("<script async defer src='https://maps.googleapis.com/maps/api/js?" + getApiParam()+ "=" + AppState.apiKeys.googleKey + "&callback=initMap'></script>");

        sb.append("</body></html>");
        webView.loadDataWithBaseURL("", sb.toString(), "text/html", "UTF-8", "");
    }


    /**
     * onPreExecute, on the UI thread, snapshots the year and month and opens the database helper
     * only if the file exists. doInBackground runs one count query per list item, covering that
     * day's midnight to the next midnight. onPostExecute refreshes the list and rebuilds the day
     * buttons. When the file is missing, the items keep their placeholder text.
     */
    private class DayCountTask extends AsyncTask<Void, Void, Void> {

        public ModelAdapter adapter;
        public boolean cancelled = false;
        public String dbPath = "";

        TrackerDatabase dbHelper = null;

        private int cYear = 0;
        private int cMonth = 0;

        @Override
        protected Void doInBackground(Void... params) {

            // Still true when onPreExecute found no database, so dbHelper is null and nothing is
            // queried.
            if (cancelled) return null;

            SQLiteDatabase pointsDb = dbHelper.getReadableDatabase();
            long timeFrom, timeTo;

            for (int i=0; i<adapter.items.size(); i++) {

                // The flag is checked between days, so a cancellation stops the work after the
                // current query.
                if (cancelled) break;

                ModelItem item = (ModelItem) adapter.getItem(i);

                timeFrom = toMillis(cYear, cMonth, item.day, 0);
                // Hour 24 rolls over to the next day's 00:00. Both bounds are inclusive, so a
                // point stamped exactly at midnight is counted for both neighbouring days.
                timeTo = toMillis(cYear, cMonth, item.day, 24);
                Cursor cursor = pointsDb.rawQuery("select count(*) from points where (stamp >= " + String.valueOf(timeFrom) + ") and (stamp <= " + String.valueOf(timeTo) + ")", null);
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                cursor.close();

                // Only days with records get state "T"; recordCount decides which days get buttons
                // in buildDayButtons.
                if (count > 0) {
                    item.state = "T";
                    item.subtitle = AppConfig.getString(getApplicationContext(), R.string.txt_records) + ": " + count;
                    item.recordCount = count;
                } else {
                    item.subtitle = AppConfig.getString(getApplicationContext(), R.string.txt_empty);
                    item.recordCount = 0;
                }
            }

            dbHelper.close();

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            adapter.notifyDataSetChanged();

            // Highlights the day currently loaded, which is read from the field at the moment the
            // task finishes.
            buildDayButtons(day);

            showProgress(false);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set first so that the background work is skipped unless the database file exists and
            // a helper was created.
            cancelled = true;
            showProgress(true);

            // The snapshot keeps every count in the month that was current when the task started.
            cYear = year;
            cMonth = month;

            if (FileChecker.exists(dbPath)) {

                dbHelper = new TrackerDatabase(CalendarActivity_OLD.this, dbPath);
                cancelled = false;
            }

        }
    }

    /**
     * Cancelling first keeps only one task writing into the shared adapter.
     */
    private void startCountTask() {
        cancelCountTask();
        countTask = new DayCountTask();
        countTask.adapter = dayAdapter;
        countTask.dbPath = DialogUtils.getTrackDbPath(true);
        countTask.execute();
    }

    private void cancelCountTask() {
        if (countTask != null) {
            countTask.cancelled = true;
            countTask.cancel(true);
            countTask = null;
        }
    }

    /**
     * Expects every child of the panel to be a Button tagged with an Integer day, as
     * buildDayButtons creates them. Before the count task has built the buttons, the panel is
     * empty and nothing is highlighted.
     */
    private void highlightButton(int day){

        LinearLayout ll;
        int count;
        count = (ll=findViewById(R.id.panel_buttons_compact)).getChildCount();

        for (int i = 0 ;i < count; i++) {
            Button b = (Button) ll.getChildAt(i);
            int d = (Integer)b.getTag();
            if (d == day) {
                b.setBackgroundResource(R.drawable.marker_race_active);
            } else {
                b.setBackgroundResource(R.drawable.key);
            }
        }
    }

    /**
     * Clears the panel and adds one button per day whose recordCount is above zero. Clicking a
     * button keeps the current hour range.
     */
    public void buildDayButtons(int selectedDay) {
        LinearLayout llDays = findViewById(R.id.panel_buttons_compact);
        llDays.removeAllViews();

        if (dayAdapter == null) return;

        for (int i=0; i<dayAdapter.items.size(); i++) {
            ModelItem item = (ModelItem) dayAdapter.getItem(i);
            if (item.recordCount <= 0) continue;

            Button bDay = new Button(this);
            bDay.setTag(item.day);
            bDay.setText(String.valueOf(item.day));
            bDay.setTextColor(Color.WHITE);
            if (item.day == selectedDay) {
                bDay.setBackgroundResource(R.drawable.marker_race_active);
            } else {
                bDay.setBackgroundResource(R.drawable.key);
            }
            bDay.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    int clickedDay = (Integer) v.getTag();

                    day = clickedDay;

                    //выполняем обработку нажатия
                    loadDay(year, month, day, startHour, endHour);

                }
            });

            llDays.addView(bDay);

            // Layout params exist only after addView, so the margins are applied afterwards.
            // Example: a density of 2.0 gives a 6 px margin above and below each button.
            if (bDay.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) bDay.getLayoutParams();
                p.setMargins(0, Math.round(3*AppConfig.density), 0, Math.round(3*AppConfig.density));
                bDay.requestLayout();
            }

        }
    }




    /**
     * Uses Location.distanceTo, which returns metres as a float that is widened to double.
     */
    private double distanceMeters(double lat1, double lon1, double lat2, double lon2) {

        Location locationA = new Location("point A");

        locationA.setLatitude(lat1);
        locationA.setLongitude(lon1);

        Location locationB = new Location("point B");

        locationB.setLatitude(lat2);
        locationB.setLongitude(lon2);

        return locationA.distanceTo(locationB);
    }


    /**
     * Deletes the rows in the stored range, then reloads the whole day, which resets startHour and
     * endHour to 0 and 24 while the seek bars keep their positions.
     */
    private void deleteDayPoints() {
        final String cDbPath = DialogUtils.getTrackDbPath(true);
        if (FileChecker.exists(cDbPath)) {

            TrackerDatabase pointsDbHelper = new TrackerDatabase(this, cDbPath);
            SQLiteDatabase db = pointsDbHelper.getWritableDatabase();

            db.execSQL("delete from points where " + timeRangeFilter(startHour, endHour));

            pointsDbHelper.close();

            loadDay(year, month, day, 0, 24);
        }

    }

    /**
     * Uses a lenient Calendar in the default time zone with a zero-based month. Example: day 5
     * with hour 24 yields 00:00:00.000 on day 6, which is how callers reach the end of a day.
     */
    public static long toMillis(int year, int month, int day, int hour) {
        Calendar date = Calendar.getInstance(); /** Getting a calendar */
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
     * Renders every stored point, with no time filter, into the bitmap view.
     */
    private void drawDayMap() {

        final String cDbPath = DialogUtils.getTrackDbPath(true);
        if (FileChecker.exists(cDbPath)) {
            TrackerDatabase pointsDbHelper = new TrackerDatabase(this, cDbPath);
            SQLiteDatabase db = pointsDbHelper.getReadableDatabase();

            if (db != null) {
                Cursor c = db.rawQuery("select * from points order by stamp DESC", null);

                if (c != null) {
                    MapRenderer renderer = new MapRenderer(this);
                    ImageView imageView = findViewById(R.id.img_map);
                    imageView.setImageBitmap(renderer.render(1024, 600, c));
                }

            }
            pointsDbHelper.close();
        }
    }

    /**
     * Returns false when there is no database. Otherwise it writes a single KML LineString of
     * "lon,lat,0" tuples, newest point first, to the export folder. Example name: day 5, month
     * field 2 and hours 0 to 24 give "5-3-<year> (0-24)".
     */
    private boolean exportKml() {

        final String cDbPath = DialogUtils.getTrackDbPath(true);
        if (FileChecker.exists(cDbPath)) {

            TrackerDatabase pointsDbHelper = new TrackerDatabase(this, cDbPath);
            SQLiteDatabase db = pointsDbHelper.getReadableDatabase();

            // The month here is the zero-based field plus 1, so March appears as 3.
            String trackName = String.valueOf(day) + "-" + String.valueOf(month + 1) + "-" + String.valueOf(year)+ " (" + String.valueOf(startHour)+"-"+String.valueOf(endHour) + ")";
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            sb.append("<kml xmlns=\"http://earth.google.com/kml/2.2\">\n");
            sb.append("<Document> \n");
            sb.append( "<Style id=\"s1\"><LineStyle><color>ff00ff00</color><width>5</width></LineStyle></Style>");
            sb.append("<Placemark>\n");
            sb.append("<name>"+ AppConfig.getString(getApplicationContext(), R.string.app_name) + " - Track</name>\n");
            sb.append("<description>"+trackName+"</description>\n");
            sb.append("<styleUrl>#s1</styleUrl>\n");
            sb.append("<LineString> <coordinates>");


            Cursor c = db.rawQuery("select * from points where " + timeRangeFilter(startHour, endHour) + " order by stamp DESC", null);

            int idColIndex = c.getColumnIndex("id");
            int lonColIndex = c.getColumnIndex("longitude");
            int latColIndex = c.getColumnIndex("latitude");

            boolean validPoint = false;
            double lat = 0;
            double lon = 0;

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    lon = c.getDouble(lonColIndex);
                    lat = c.getDouble(latColIndex);
                    // Both coordinates must be non-zero, matching the filter used in
                    // loadOnlineMap.
                    validPoint = ((lon != 0) && (lat != 0));
                    String ln = String.valueOf(c.getDouble(lonColIndex));
                    String lt = String.valueOf(c.getDouble(latColIndex));

                    if (validPoint) sb.append(ln + "," + lt + ",0 ");

                    c.moveToNext();
                }
            }

            c.close();
            pointsDbHelper.close();

            sb.append("</coordinates> </LineString>");
            sb.append("</Placemark>\n");

            sb.append(" </Document>");
            sb.append("</kml>");

            // The export folder path is joined directly to the track name, so it must end with a
            // separator.
            String filename = DialogUtils.getExportFolder() + trackName + "-track-line.kml";
            FileChecker.saveText(filename, sb.toString());

            showToast(AppConfig.getString(getApplicationContext(), R.string.txt_export_kml) + ": " + filename);

            return true;
        }

        return false;
    }


    private void setupButtons() {

        Button btnExit = findViewById(R.id.btn_exit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarActivity_OLD.this.finish();
            }
        });

        Button btnExport = findViewById(R.id.btn_export_kml);
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false return from exportKml is ignored; only exceptions raise the toast.
                try {
                    exportKml();
                } catch (Exception e) {
                    showToast("Can not export track...");
                }
            }
        });

        Button btnClear = findViewById(R.id.btn_clear_day);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    confirmClearDay();
                } catch (Exception e) {
                    showToast("Can not delete tracks...");
                }
            }
        });
    }


    /**
     * The order matters: the content view precedes all findViewById calls, initViews finds the
     * timeline before setToday calls loadDay, setToday sets year and month before the count task
     * snapshots them, and setupDayList creates the adapter the task fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request window feature should be before setting the content view
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_calendar);

        // Connectivity is checked only here, so the mode does not change while the activity is
        // open.
        onlineMode = isNetworkConnected();

        initViews();
        setupButtons();

        setToday();
        setupDayList();
        setupSeekBars();
        startCountTask();

        setCompactMenu(true);
    }

    /**
     * Sets the date fields to today. The start hour and minute read here are overwritten at once
     * when loadDay runs with 0 to 24, which also sets endHour to 24.
     */
    private void setToday() {

        Calendar mCalendar = Calendar.getInstance();

        day = mCalendar.get(Calendar.DAY_OF_MONTH);
        month = mCalendar.get(Calendar.MONTH); // 0 - 11
        year = mCalendar.get(Calendar.YEAR);
        startHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        startMinute = mCalendar.get(Calendar.MINUTE); // 0 - 59

        endHour = 23;
        endMinute = 59;

        loadDay(year, month, day, 0, 24);
    }

    /**
     * Both seek bars reload only when the finger is lifted, not while dragging. A start hour
     * greater than the end hour gives a filter that matches no rows.
     */
    private void setupSeekBars() {

        Button btnShowMap = findViewById(R.id.btn_draw_map);
        btnShowMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawDayMap();
            }
        });


        seekFrom = findViewById(R.id.seek_from); // initiate the Start SeekBar
        seekFrom.setProgress(0); // Set the seek bar to start with 0
        seekFrom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                  @Override
                  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar seekBar) {
                  }

                  @Override
                  public void onStopTrackingTouch(SeekBar seekBar) {
                      // update map after finish moving
                      loadDay(year, month, day, seekFrom.getProgress(), seekTo.getProgress());
                  }
              }
        );

        seekTo = findViewById(R.id.seek_to);
        seekTo.setProgress(24);
        seekTo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                                 @Override
                                                 public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                 }

                                                 @Override
                                                 public void onStartTrackingTouch(SeekBar seekBar) {
                                                 }

                                                 @Override
                                                 public void onStopTrackingTouch(SeekBar seekBar) {
                                                     loadDay(year, month, day, seekFrom.getProgress(), seekTo.getProgress());
                                                 }
                                             }
        );

    }

    /**
     * Exactly one of the two menu panels is visible at any time.
     */
    public void setCompactMenu(boolean pCompactMenu) {
        compactMenu = pCompactMenu;
        ViewUtils.setVisible(R.id.panel_menu_compact, this, compactMenu, true);
        ViewUtils.setVisible(R.id.panel_menu_full, this, !compactMenu, true);
    }

    public boolean isCompactMenu() {
        return compactMenu;
    }

    public void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }


    /**
     * Both bounds are inclusive full hours on the stored day. Example: 8 and 17 give stamps from
     * 08:00:00.000 to 17:00:00.000.
     */
    public String timeRangeFilter(int pStartHour, int pEndHour) {
        return "(stamp >= " + String.valueOf(toMillis(year, month, day, pStartHour)) + ") and (stamp <= " + String.valueOf(toMillis(year, month, day, pEndHour)) + ")";
    }

    public void onClickMenu(View v) {
        setCompactMenu(!isCompactMenu());
    }


    private void showProgress(boolean pVisible){
        ViewUtils.setVisible(R.id.progress_wait, this, pVisible, true);
    }

    /**
     * Drops the alpha byte and pads to six hex digits, so 0xFF336699 becomes "#336699".
     */
    private String colorToHex(int colorInt) {
        return String.format("#%06X", 0xFFFFFF & colorInt);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Supplies the query-parameter name that the maps script URL uses for the key.
     */
    private String getApiParam() {
        return "key";
    }
}

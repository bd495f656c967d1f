/*
 * Drives both calendar screens, the current one and the older one, through the same Robolectric
 * scenarios, with a parameterized runner that builds every test once per screen class. Each test
 * writes a known track into the track database the screens read. It then opens the screen with or
 * without a network and checks labels, list rows, day buttons, the rendered map bitmap, the
 * timeline drawing, KML export and clearing. Background tasks are captured in a list instead of
 * run, so a test can see the waiting state first and then release the counting with
 * finishCounting.
 */
package com.zenveno.carwebguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenveno.carwebguru.db.TrackerDatabase;
import com.zenveno.carwebguru.graphics.MapRenderer;
import com.zenveno.carwebguru.utils.DialogUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/** Both calendars, as a user opens them, over points written as the location service writes them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarActivityTest {

    /**
     * The name pattern {0} puts the screen class into each test's reported name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{CalendarActivity.class}, {CalendarActivity_OLD.class}});
    }

    private final Class<? extends Activity> screen;
    private final List<Runnable> background = new ArrayList<>();
    /**
     * Captured once per test instance, so every stamp and every expected label uses the same month
     * and year.
     */
    private final Calendar now = Calendar.getInstance();
    private final int today = now.get(Calendar.DAY_OF_MONTH);
    /**
     * otherDay is 1, or 2 when today is the 1st, so the two days always differ and both lie in the
     * current month.
     */
    private final int otherDay = today == 1 ? 2 : 1;
    private Activity activity;

    public CalendarActivityTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        AppConfig.appContext = RuntimeEnvironment.getApplication();
        // AsyncTask work is queued into background instead of executed, so the screens' counting
        // stays pending until finishCounting runs it on this thread.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Removes any database left by an earlier test; the result of delete is ignored, so a
        // missing file is fine.
        new File(DialogUtils.getTrackDbPath(true)).delete();
    }

    /**
     * Builds a time in the current month at the given day, hour and minute with seconds zeroed;
     * milliseconds keep whatever now held.
     */
    private long stamp(int day, int hour, int minute) {
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Inserts one row with the columns the location service writes; altitude, battery and bearing
     * are fixed because no assertion here reads them.
     */
    private void put(SQLiteDatabase db, long stamp, double lat, double lon, int speed) {
        ContentValues cv = new ContentValues();
        cv.put("stamp", stamp);
        cv.put("latitude", lat);
        cv.put("longitude", lon);
        cv.put("speedMS", speed);
        cv.put("altitude", 150.0);
        cv.put("battery", 80);
        cv.put("bearing", 90f);
        db.insert("points", null, cv);
    }

    /** Today: 09:00 and 10:00..10:06 about 170 m apart, then a fix at 0,0; the other day: two points. */
    private void writeTrack() {
        TrackerDatabase helper = new TrackerDatabase(RuntimeEnvironment.getApplication(), DialogUtils.getTrackDbPath(true));
        SQLiteDatabase db = helper.getWritableDatabase();
        put(db, stamp(today, 9, 0), 55.749, 37.609, 2);
        double[] lat = {55.750, 55.751, 55.752, 55.753};
        double[] lon = {37.610, 37.612, 37.614, 37.616};
        // Four points at 10:00, 10:02, 10:04 and 10:06 with speeds 5, 15, 25 and 35; speed 15 is
        // one of the colours the map check looks for.
        for (int i = 0; i < 4; i++) put(db, stamp(today, 10, 2 * i), lat[i], lon[i], 5 + 10 * i);
        // The 0,0 fix at 10:08 still counts as a record, which is why today shows Records: 6, but
        // the map, KML and web page must leave it out.
        put(db, stamp(today, 10, 8), 0, 0, 0);
        put(db, stamp(otherDay, 8, 0), 55.800, 37.700, 3);
        put(db, stamp(otherDay, 8, 2), 55.801, 37.701, 3);
        helper.close();
    }

    private long countPoints() {
        TrackerDatabase helper = new TrackerDatabase(activity, DialogUtils.getTrackDbPath(true));
        long n = android.database.DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "points");
        helper.close();
        return n;
    }

    /**
     * The network state is set before the activity is built, so it is in place when setup drives
     * the screen through create, start and resume.
     */
    private void open(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        activity = Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * Runs the queued tasks here, then drains the main looper so their results reach the views;
     * clearing the list keeps a second call from rerunning them.
     */
    private void finishCounting() {
        for (Runnable r : background) r.run();
        background.clear();
        ShadowLooper.idleMainLooper();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Buttons come out in panel order, which the tests treat as day order: one button per day that
     * has records.
     */
    private List<Button> dayButtons() {
        LinearLayout panel = view(R.id.panel_buttons_compact);
        List<Button> out = new ArrayList<>();
        for (int i = 0; i < panel.getChildCount(); i++) out.add((Button) panel.getChildAt(i));
        return out;
    }

    /**
     * The cast assumes the background is a GradientDrawable with a solid colour.
     */
    private int buttonColor(Button b) {
        return ((GradientDrawable) b.getBackground()).getColor().getDefaultColor();
    }

    private Bitmap map() {
        return ((BitmapDrawable) ((ImageView) view(R.id.img_map)).getDrawable()).getBitmap();
    }

    private static int[] pixels(Bitmap b) {
        int[] out = new int[b.getWidth() * b.getHeight()];
        b.getPixels(out, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return out;
    }

    /** Columns holding any pixel that is not the dark ground. */
    private static int trackWidth(Bitmap b) {
        int[] p = pixels(b);
        // min starts past the last column and max before the first, so a blank bitmap gives -1 -
        // width + 1 = -width; pixels are row-major, so i % width is the column.
        int min = b.getWidth(), max = -1;
        for (int i = 0; i < p.length; i++) {
            if (p[i] != MapRenderer.BACKGROUND_COLOR) {
                min = Math.min(min, i % b.getWidth());
                max = Math.max(max, i % b.getWidth());
            }
        }
        return max - min + 1;
    }

    /** Where the timeline's first bar stands, in hours of the day. */
    private float firstBarHour() {
        View t = view(R.id.timeline);
        Bitmap b = Bitmap.createBitmap(t.getWidth(), t.getHeight(), Bitmap.Config.ARGB_8888);
        t.draw(new Canvas(b));
        int[] p = pixels(b);
        int min = b.getWidth();
        // The leftmost pixel of the exact bar colour marks the first bar; column over width times
        // 24 gives hours, e.g. column 150 of 400 gives 9.0, and no match gives 24.
        for (int i = 0; i < p.length; i++) if (p[i] == Color.rgb(0, 188, 212)) min = Math.min(min, i % b.getWidth());
        return min * 24f / b.getWidth();
    }

    private static void slide(SeekBar bar, int value) {
        // Maps the value onto the padded track: x = left padding + usable width * value / max,
        // e.g. padding 10, width 260, max 24 and value 12 give 10 + 240 * 12 / 24 = 130.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * value / (float) bar.getMax();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and an up at the same x act as a tap and release; the assertion then confirms
            // the bar landed on the exact value.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        }
        ShadowLooper.idleMainLooper();
        assertEquals(value, bar.getProgress());
    }

    @Test
    public void offlineDaysMapRangeExportAndClear() throws Exception {
        writeTrack();
        open(false);

        // today, whole day, counting in the background
        assertEquals(String.valueOf(today), text(R.id.lbl_day));
        assertEquals(new DateFormatSymbols().getMonths()[now.get(Calendar.MONTH)], text(R.id.lbl_month));
        assertEquals(String.valueOf(now.get(Calendar.YEAR)), text(R.id.lbl_year));
        assertEquals("00:00 - 23:59", text(R.id.lbl_time));
        assertEquals(View.VISIBLE, view(R.id.progress_wait).getVisibility());
        finishCounting();
        assertEquals(View.GONE, view(R.id.progress_wait).getVisibility());
        // The first bar sits near 09:00, today's earliest point; the 0.3 hour tolerance absorbs
        // pixel rounding.
        assertEquals(9f, firstBarHour(), 0.3f);

        ListView list = view(R.id.list_days);
        // One row per day of the month: today has 6 records, otherDay 2, every other day Empty.
        assertEquals(now.getActualMaximum(Calendar.DAY_OF_MONTH), list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            int day = i + 1;
            String expected = day == today ? "Records: 6" : day == otherDay ? "Records: 2" : "Empty";
            assertEquals(expected, ((ModelItem) list.getItemAtPosition(i)).subtitle);
        }

        List<Button> buttons = dayButtons();
        assertEquals(2, buttons.size());
        // Buttons follow day order, so today's index depends on which of the two days is smaller.
        Button todayButton = buttons.get(today < otherDay ? 0 : 1);
        Button otherButton = buttons.get(today < otherDay ? 1 : 0);
        assertEquals(String.valueOf(otherDay), otherButton.getText().toString());
        // 0xFFE65100 marks the shown day's button and 0xFF37474F every other one.
        assertEquals(0xFFE65100, buttonColor(todayButton));
        assertEquals(0xFF37474F, buttonColor(otherButton));

        // the day's map: scaled to fit (the 0,0 fix skipped), coloured by speed
        Bitmap bitmap = map();
        assertEquals(MapRenderer.BACKGROUND_COLOR, bitmap.getPixel(0, 0));
        // More than 300 columns shows the track was scaled to fill the map, with bounds spanning
        // only the day's nearby points.
        assertTrue(trackWidth(bitmap) > 300);
        List<Integer> colours = new ArrayList<>();
        for (int p : pixels(bitmap)) colours.add(p);
        // speedColor(2f) and speedColor(15f) match the speeds of the 09:00 and 10:02 points.
        assertTrue(colours.contains(DialogUtils.speedColor(2f)) && colours.contains(DialogUtils.speedColor(15f)));

        // a day button, then the menu and a list row
        otherButton.performClick();
        assertEquals(String.valueOf(otherDay), text(R.id.lbl_day));
        assertEquals(0xFFE65100, buttonColor(otherButton));
        assertEquals(0xFF37474F, buttonColor(todayButton));
        // The other day's points start at 08:00.
        assertEquals(8f, firstBarHour(), 0.3f);

        view(R.id.btn_menu_compact).performClick();
        assertEquals(View.VISIBLE, view(R.id.panel_menu_full).getVisibility());
        assertEquals(View.GONE, view(R.id.panel_menu_compact).getVisibility());
        // performItemClick takes a zero-based position, so the row for today sits at today - 1.
        shadowOf(list).performItemClick(today - 1);
        assertEquals(String.valueOf(today), text(R.id.lbl_day));
        view(R.id.btn_menu).performClick();
        assertEquals(View.VISIBLE, view(R.id.panel_menu_compact).getVisibility());

        // the hours 10 to 11: released seek bars redraw the map, the timeline keeps the whole day
        slide(view(R.id.seek_to), 11);
        slide(view(R.id.seek_from), 10);
        // The end hour is shown as hh:59, so the range covers the whole of hours 10 and 11.
        assertEquals("10:00 - 11:59", text(R.id.lbl_time));
        // A new bitmap object shows the map was redrawn, while the timeline still starts at 9
        // because it spans the whole day.
        assertTrue(map() != bitmap);
        assertEquals(9f, firstBarHour(), 0.3f);

        // "draw map" draws every stored point: the other day lies far off, so today's track shrinks
        int dayWidth = trackWidth(map());
        view(R.id.btn_draw_map).performClick();
        // The width stays above 300 but changes, because the bounds now include the other day's
        // points.
        assertTrue(trackWidth(map()) > 300 && trackWidth(map()) != dayWidth);

        // KML of the chosen hours, newest first, longitude first, no 0,0
        view(R.id.btn_export_kml).performClick();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Export KML: " + DialogUtils.getExportFolder()));
        String kml = new String(Files.readAllBytes(new File(toast.substring("Export KML: ".length())).toPath()), "UTF-8");
        // Only the four 10:xx points fall in 10:00 to 11:59; they are written newest first as
        // longitude,latitude,0, with trailing zeros dropped.
        assertTrue(kml, kml.contains("<coordinates>37.616,55.753,0 37.614,55.752,0 37.612,55.751,0 37.61,55.75,0 </coordinates>"));

        // clear the chosen hours after "yes": 10:00..10:08 go, 09:00 and the other day stay
        view(R.id.btn_clear_day).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Of 8 rows the five from 10:00 to 10:08 are removed, leaving 09:00 and the other day's
        // two, so 3.
        assertEquals(3, countPoints());
        assertEquals("00:00 - 23:59", text(R.id.lbl_time));
    }

    @Test
    public void onlinePageHoldsTheDayInOrder() throws Exception {
        // The key sits in shared static state, and the page must embed it in the maps script URL.
        AppState.apiKeys.googleKey = "test-key";
        writeTrack();
        open(true);

        assertEquals(View.GONE, view(R.id.img_map).getVisibility());
        WebView web = view(R.id.web);
        assertEquals(View.VISIBLE, web.getVisibility());
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("maps/api/js?key=test-key&callback=initMap"));
        assertFalse(page.contains("getLL(0.0, 0.0)"));

        // Each point must appear after the one before, so the page lists today's points newest
        // first, 10:06 down to 09:00, with no 0,0 fix.
        int at = -1;
        for (String point : new String[]{"55.753, 37.616", "55.752, 37.614", "55.751, 37.612", "55.75, 37.61", "55.749, 37.609"}) {
            int next = page.indexOf("getLL(" + point + ")");
            assertTrue(point, next > at);
            at = next;
        }
        // the hour's pause before 10:00 gets a label
        assertTrue(page.contains("label: {text: '" + Formatter.formatDuration(3600) + "'"));

        // hours 10 to 24 again: the last page's 09:00 point marks no pause, and 10:06 is drawn
        slide(view(R.id.seek_from), 10);
        page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // 66 * 60 seconds is the span from 09:00 to 10:06, which no label may show once 09:00 is
        // outside the range.
        assertFalse(page.contains("label: {text: '" + Formatter.formatDuration(66 * 60) + "'"));
        assertTrue(page.contains("track.push(getLL(55.753, 37.616))"));
    }

    @Test
    public void theDaysLastHourStaysInTheRange() throws Exception {
        writeTrack();
        TrackerDatabase helper = new TrackerDatabase(RuntimeEnvironment.getApplication(), DialogUtils.getTrackDbPath(true));
        // A 23:30 point checks that picking the day from the list keeps the range ending at 23:59.
        put(helper.getWritableDatabase(), stamp(today, 23, 30), 55.76, 37.62, 3);
        helper.close();
        open(false);

        shadowOf((ListView) view(R.id.list_days)).performItemClick(today - 1);
        assertEquals("00:00 - 23:59", text(R.id.lbl_time));
        view(R.id.btn_export_kml).performClick();
        String toast = ShadowToast.getTextOfLatestToast();
        String kml = new String(Files.readAllBytes(new File(toast.substring("Export KML: ".length())).toPath()), "UTF-8");
        // Newest first, so 23:30 leads and 10:06 follows.
        assertTrue(kml, kml.contains("<coordinates>37.62,55.76,0 37.616,55.753,0"));
    }

    @Test
    public void missingDatabaseShowsAnEmptyMonth() {
        // No track is written and setUp deleted the file, so the screen opens with no database at
        // all.
        open(false);
        finishCounting();

        ListView list = view(R.id.list_days);
        assertEquals(now.getActualMaximum(Calendar.DAY_OF_MONTH), list.getCount());
        // With no database, today's row keeps the text ... even after the counting has run.
        assertEquals("...", ((ModelItem) list.getItemAtPosition(today - 1)).subtitle);
        assertTrue(dayButtons().isEmpty());
        assertNull(((ImageView) view(R.id.img_map)).getDrawable());
        assertEquals(View.GONE, view(R.id.progress_wait).getVisibility());
        // Opening the screen must not create the database file.
        assertFalse(new File(DialogUtils.getTrackDbPath(true)).exists());
    }
}

/*
 * Drives the settings screen end to end in an 800 by 480 dp landscape configuration. The nav tree
 * switches the pages of the content tree, and each test checks what its taps and long presses
 * leave in shared preferences, AppState, AppConfig, sent broadcasts, toasts and started
 * activities. reset rebuilds every public static group of AppState from a fresh instance before
 * each test. open builds the activity and draws it, and reveal scrolls an item into view before
 * tap or longPress hits its centre. Every touch helper ends with draw, because item rectangles and
 * texts are only current after a draw.
 */
package com.zenveno.carwebguru.cwgtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;

import com.zenveno.carwebguru.AppConfig;
import com.zenveno.carwebguru.AppState;
import com.zenveno.carwebguru.ChooseLogoActivity;
import com.zenveno.carwebguru.Formatter;
import com.zenveno.carwebguru.ModelItem;
import com.zenveno.carwebguru.OptionsNewActivity;
import com.zenveno.carwebguru.R;
import com.zenveno.carwebguru.api.InApiClient;
import com.zenveno.carwebguru.commands.CwgCommands;
import com.zenveno.carwebguru.gallery.GalleryActivity;
import com.zenveno.carwebguru.speech.TimeFormatter;
import com.zenveno.carwebguru.utils.ModelLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/**
 * The settings screen as a user works it: taps and long presses on its trees.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class OptionsNewActivityTest {
    private Application app;
    private Activity activity;
    private TCWGTree nav, content;

    /** Fresh state, as after a first start; the statics outlive a test otherwise. */
    @Before
    public void reset() throws Exception {
        // AppConfig statics are put back to the values the tests expect, such as speed unit 1,
        // which the units test reads as km/h.
        app = RuntimeEnvironment.getApplication();
        AppConfig.appContext = app;
        AppConfig.speedUnit = 1;
        AppConfig.tempUnit = 0;
        AppConfig.debug = false;
        // Every public field of AppState is read as a static group object. A new instance from its
        // public no-argument constructor supplies the defaults, which are copied field by field
        // into the existing object, so references to it held elsewhere see them. A non-static
        // field or a type without that constructor makes reset throw. Final fields are skipped,
        // because Field.set rejects them, so their contents are not reset.
        for (Field group : AppState.class.getFields()) {
            Object now = group.get(null), fresh = group.getType().getConstructor().newInstance();
            for (Field f : group.getType().getFields()) {
                if (!Modifier.isFinal(f.getModifiers())) f.set(now, f.get(fresh));
            }
        }
    }

    private void open() {
        activity = Robolectric.buildActivity(OptionsNewActivity.class).setup().get();
        nav = activity.findViewById(R.id.treeNav);
        content = activity.findViewById(R.id.treeContent);
        draw();
    }

    /** Runs the looper a second (one loop tick) and draws, which lays the trees out. */
    private void draw() {
        // The extra 100 ms past a full second makes sure a tick due at exactly one second runs
        // before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void touch(TCWGTree tree, int action, float x, float y) {
        // Every event gets the same down and event time, so the only time between events is the
        // looper idling done by the callers, which is what longPress relies on.
        long now = SystemClock.uptimeMillis();
        tree.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags the page's list up until the item is on screen. */
    private TreeItem reveal(TCWGTree tree, String id) {
        TreeItem item = tree.find(id, null);
        assertNotNull(id, item);
        // Each pass is one drag from 80 % of the height up by 160 px in two moves. The loop ends
        // when the item's bottom is inside the tree or after 20 passes, and the item is returned
        // even if it is still off screen.
        float x = tree.getWidth() / 2f, y = tree.getHeight() * 0.8f;
        for (int i = 0; i < 20 && item.rect.bottom > tree.getHeight(); i++) {
            touch(tree, MotionEvent.ACTION_DOWN, x, y);
            touch(tree, MotionEvent.ACTION_MOVE, x, y - 60);
            touch(tree, MotionEvent.ACTION_MOVE, x, y - 160);
            touch(tree, MotionEvent.ACTION_UP, x, y - 160);
            // Drawing after each drag refreshes item.rect, which the loop condition reads.
            draw();
        }
        return item;
    }

    private void tap(TCWGTree tree, String id) {
        tap(tree, reveal(tree, id));
    }

    private void tap(TCWGTree tree, TreeItem item) {
        touch(tree, MotionEvent.ACTION_DOWN, item.rect.centerX(), item.rect.centerY());
        touch(tree, MotionEvent.ACTION_UP, item.rect.centerX(), item.rect.centerY());
        draw();
    }

    private void longPress(TCWGTree tree, String id) {
        TreeItem item = reveal(tree, id);
        touch(tree, MotionEvent.ACTION_DOWN, item.rect.centerX(), item.rect.centerY());
        // Idling for the long-press timeout plus 100 ms between down and up lets the tree's
        // long-press handling run while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(tree, MotionEvent.ACTION_UP, item.rect.centerX(), item.rect.centerY());
        draw();
    }

    /** The keys of the number dialog have no IDs: they are found by their text. */
    private void tapKeys(String... keys) {
        // The number dialog is looked up among the content tree's dialogs, and each key is matched
        // by its exact label, so the first match in depth-first order wins.
        TreeItem dialog = content.dialogs.find("dialog-ed-number");
        for (String key : keys) {
            TreeItem item = byText(dialog, key);
            assertNotNull(key, item);
            tap(content, item);
        }
    }

    /**
     * Depth-first search that checks the node before its children and returns null when nothing
     * matches, which is why tapKeys asserts on the result.
     */
    private static TreeItem byText(TreeItem parent, String text) {
        if (text.equals(parent.text)) return parent;
        for (TreeItem child : parent.children) {
            TreeItem found = byText(child, text);
            if (found != null) return found;
        }
        return null;
    }

    private String text(String id) {
        // If no item has the id, this throws, which shows up as a test error rather than a failed
        // assertion.
        return content.find(id, null).text;
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the same file the screen writes its settings to.
        return app.getSharedPreferences(AppConfig.PREFS_NAME, 0);
    }

    private Intent lastCommand() {
        // Only the latest broadcast is checked, and it must carry the command action; an empty
        // list makes get throw.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(InApiClient.ACTION_COMMAND, last.getAction());
        return last;
    }

    private void enterText(int field, String text, int ok) {
        ((EditText) activity.findViewById(field)).setText(text);
        // The dialog's OK button commits the typed text, and draw lets the change reach the tree.
        activity.findViewById(ok).performClick();
        draw();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void switchesPagesSetsTitleAndYearAndGoesBack() {
        open();
        // The vehicle page is the one shown on opening, which is why the loop below ends on it.
        assertTrue(content.pages.find("id-vehicle").visible);
        for (String page : new String[]{"id-interface", "id-system", "id-stats", "id-about", "id-vehicle"}) {
            tap(nav, page);
            assertEquals(7, nav.find(page, null).getState());
            // After each switch exactly one of the five content pages is visible, and the chosen
            // nav item reports state 7.
            for (int i = 0; i < 5; i++) {
                TreeItem p = content.pages.get(i);
                assertEquals(p.getId().equals(page), p.visible);
            }
        }

        tap(content, "b-title");
        assertTrue(shown(R.id.panel_fullscreen) && shown(R.id.dialog_title) && !shown(R.id.dialog_year));
        // The title is saved and shown without its surrounding spaces.
        enterText(R.id.ed_title, " My car ", R.id.btn_ok_title);
        assertFalse(shown(R.id.panel_fullscreen));
        assertEquals("My car", prefs().getString("car-title", null));
        assertEquals("My car", text("b-title"));

        tap(content, "b-year");
        assertTrue(shown(R.id.dialog_year) && !shown(R.id.dialog_title));
        enterText(R.id.ed_year, "2015", R.id.btn_ok_year);
        assertEquals(2015, prefs().getInt("car-year", -1));
        tap(content, "b-year");
        // An empty year is stored as 0 and the row then shows "0".
        enterText(R.id.ed_year, "", R.id.btn_ok_year);
        assertEquals(0, prefs().getInt("car-year", -1));
        assertEquals("0", text("b-year"));

        // a tap on the backdrop closes the dialog
        tap(content, "b-title");
        activity.findViewById(R.id.panel_fullscreen).performClick();
        assertFalse(shown(R.id.panel_fullscreen) || shown(R.id.dialog_title));

        // id-home finishes the activity.
        tap(nav, "id-home");
        assertTrue(activity.isFinishing());
    }

    /** Runs the picker as started by the screen and hands its result back. */
    private ChooseLogoActivity pick(int request, boolean logoMode) {
        // Takes the activity the screen started for a result and checks its request code, its
        // target class and the logo-mode flag the screen set in AppState. It then builds the
        // picker from that same intent; the image-file button is visible only in logo mode.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        assertEquals(ChooseLogoActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(logoMode, AppState.logoPicker.logoMode);
        ChooseLogoActivity picker = Robolectric.buildActivity(ChooseLogoActivity.class, started.intent).setup().get();
        assertEquals(logoMode, picker.findViewById(R.id.btn_image_file).getVisibility() == View.VISIBLE);
        return picker;
    }

    private void returnResult(Activity picker, int request) {
        assertTrue(picker.isFinishing());
        // The first intent names the picker, so the result is routed to the request that started
        // it.
        shadowOf(activity).receiveResult(new Intent(activity, ChooseLogoActivity.class), Activity.RESULT_OK,
                shadowOf(picker).getResultIntent());
        draw();
    }

    @Test
    public void picksManufacturerThenModel() {
        // A model is preset so the test can see it cleared when the brand changes.
        AppState.vehicle.modelId = 5;
        AppState.vehicle.modelTitle = "Old";
        open();

        tap(content, "b-manuf");
        ChooseLogoActivity picker = pick(105, false);
        ListView brands = picker.findViewById(R.id.list_logos);
        int toyota = -1;
        for (int i = 0; i < brands.getCount(); i++) {
            // The brand's position is searched for instead of assumed from the list order.
            if (((ModelLoader.Item) brands.getItemAtPosition(i)).title.equals("Toyota")) toyota = i;
        }
        // performItemClick with a null view picks the row by its position.
        brands.performItemClick(null, toyota, toyota);
        returnResult(picker, 105);

        assertEquals("Toyota", text("b-manuf"));
        // Choosing a brand clears the model both on its row and in the stored model id, and loads
        // the brand's logo image.
        assertEquals("", text("b-model"));
        assertNotNull(content.find("logo", null).image);
        assertEquals(16, prefs().getInt("car-manuf-id", 0));
        assertEquals("Toyota", prefs().getString("car-manuf-title", null));
        assertEquals(0, prefs().getInt("car-model-id", -1));

        tap(content, "b-model");
        assertTrue(shown(R.id.dialog_model));
        ListView models = activity.findViewById(R.id.list_models);
        // The model dialog lists four entries for the chosen brand, and position 1 is picked.
        assertEquals(4, models.getCount());
        assertEquals("Camry", ((ModelItem) models.getItemAtPosition(1)).title);
        models.performItemClick(null, 1, 1);
        draw();
        // Picking a model closes the fullscreen panel and stores the model's id and title.
        assertFalse(shown(R.id.panel_fullscreen));
        assertEquals(1602, prefs().getInt("car-model-id", 0));
        assertEquals("Camry", prefs().getString("car-model-title", null));
        assertEquals("Camry", text("b-model"));
    }

    @Test
    public void logoFromAnImageFile() throws Exception {
        // A brand is preset so the test can see that changing the logo leaves it in place.
        AppState.vehicle.manufId = 16;
        AppState.vehicle.manufTitle = "Toyota";
        open();
        File file = new File(app.getFilesDir(), "my-logo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 20 by 10 PNG is written to the app's files, and its width is checked later on the
            // loaded logo.
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        tap(content, "logo");
        ChooseLogoActivity picker = pick(104, true);
        // The file button opens the gallery, and the gallery's result is supplied here with the
        // path under file-img.
        picker.findViewById(R.id.btn_image_file).performClick();
        Intent gallery = shadowOf(picker).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("file-img", file.getPath()));
        returnResult(picker, 104);

        assertEquals(file.getPath(), prefs().getString("car-cust-logo", null));
        assertEquals(20, AppState.vehicle.logo.getWidth());
        assertEquals(16, prefs().getInt("car-manuf-id", 0));
    }

    @Test
    public void unitsTogglesAndLauncherRow() {
        // the current home app is another one: its name is shown on the launcher row
        ApplicationInfo home = new ApplicationInfo();
        home.packageName = "org.example.home";
        home.nonLocalizedLabel = "Road Home";
        PackageInfo pi = new PackageInfo();
        pi.packageName = home.packageName;
        pi.applicationInfo = home;
        // The installed package and a resolver entry for the HOME intent make another app the
        // current home, so its label fills the launcher row.
        shadowOf(app.getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = home.packageName;
        ri.activityInfo.name = "org.example.home.Main";
        ri.activityInfo.applicationInfo = home;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), ri);
        open();
        tap(nav, "id-system");
        assertEquals("Road Home", text("b1-set-as-launcher"));
        tap(content, "b1-set-as-launcher");
        // Tapping the row opens the system home settings.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        assertEquals("km/h", text("b1-speed-type"));
        // A unit row opens its choices, s2 and tk being options; the choice goes to AppConfig and
        // prefs at once and relabels the row.
        tap(content, "b1-speed-type");
        tap(content, "s2");
        assertEquals(2, AppConfig.speedUnit);
        assertEquals(2, prefs().getInt("speed-unit", -1));
        assertEquals("mph", text("b1-speed-type"));
        tap(content, "b1-temperature-type");
        tap(content, "tk");
        assertEquals(1, prefs().getInt("temp-unit", -1));
        assertEquals("Fahrenheit", text("b1-temperature-type"));

        // a plain toggle is saved under its id; restart ones say "need restart" only once
        tap(content, "use-gps-db");
        assertTrue(prefs().getBoolean("use-gps-db", false));
        assertTrue(AppState.features.gpsDb);
        assertEquals(0, ShadowToast.shownToastCount());
        tap(content, "low-quality");
        tap(content, "use-bluetooth");
        assertTrue(prefs().getBoolean("low-quality", false) && prefs().getBoolean("use-bluetooth", false));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.need_restart), ShadowToast.getTextOfLatestToast());
        // A second tap on a plain toggle turns it off again in prefs.
        tap(content, "use-gps-db");
        assertFalse(prefs().getBoolean("use-gps-db", true));
    }

    @Test
    public void themeColorPick() {
        open();
        tap(nav, "id-interface");
        tap(content, "b1-color");
        // The colour choices are found by label, and Color 6 maps to index 5 of
        // AppConfig.themeColors.
        tap(content, byText(content.dialogs.find("color"), "Color 6"));
        assertEquals(AppConfig.themeColors[5], AppState.settings.themeColor);
        assertEquals(AppConfig.themeColors[5], prefs().getInt("color-theme", 0));
        // The chosen colour also becomes the row's normal background.
        assertEquals(AppConfig.themeColors[5], content.find("b1-color", null).normal.background.color);
    }

    @Test
    public void dayBrightnessThroughTheNumberDialog() {
        open();
        tap(nav, "id-system");
        tap(content, "b2-brighntess");
        // The dialog opens on the current day brightness, 100 after reset.
        assertEquals("100", text("dlg-btn-edit-num"));

        // typing past the maximum clamps to it
        tapKeys("2", "9", "9");
        // Keys 2, 9, 9 replace the shown value and build 299, which is shown as the maximum 255.
        assertEquals("255", text("dlg-btn-edit-num"));
        tapKeys("OK");
        assertEquals(255, AppState.settings.brightnessDay);
        assertEquals(255, prefs().getInt("brightness-day", 0));
        assertEquals("255", text("b2-brighntess"));

        // Cancel keeps the old value
        tap(content, "b2-brighntess");
        // The first key replaces the shown value, so 1 and 5 give 15 and Delete leaves 1.
        tapKeys("1", "5", "Delete");
        assertEquals("1", text("dlg-btn-edit-num"));
        tapKeys("Cancel");
        assertEquals(255, AppState.settings.brightnessDay);
        assertEquals("255", text("b2-brighntess"));

        // OK lifts a value under the minimum to it
        tap(content, "b2-brighntess");
        // Clear empties the field, and OK raises the empty value to 100.
        tapKeys("Clear", "OK");
        assertEquals(100, prefs().getInt("brightness-day", 0));

        // service delay steps stay within 1 to 30
        tap(content, "b1-s-delay");
        // The down step leaves the delay at its floor of 1, and one up step then makes it 2.
        assertEquals(1, prefs().getInt("start-srv-delay", 0));
        tap(content, "b2-s-delay");
        assertEquals(2, prefs().getInt("start-srv-delay", 0));
        assertTrue(text("lbl-s-delay").endsWith(": 2 Sec"));
    }

    @Test
    public void statsCounterDistanceAndRecordReset() {
        // A best time is preset so the test can see a short tap leave it alone.
        AppState.records.best14 = 12.5f;
        open();
        tap(nav, "id-stats");

        tap(content, "s-timer-active");
        // A tap and a long press on the timer row send different command codes.
        assertEquals(8, lastCommand().getIntExtra(InApiClient.EXTRA_CMD, 0));
        longPress(content, "s-timer-active");
        assertEquals(9, lastCommand().getIntExtra(InApiClient.EXTRA_CMD, 0));
        // totalTime is written straight into AppState, and the next draw shows it formatted.
        AppState.counter.totalTime = 3903;
        draw();
        assertEquals(Formatter.formatTime(3903), text("s-timer-total"));

        tap(content, "b1-dist-tot");
        // Typing 1500 and OK sends the total distance as the float extra of a command.
        tapKeys("1", "5", "0", "0", "OK");
        assertEquals(103, lastCommand().getIntExtra(InApiClient.EXTRA_CMD, 0));
        assertEquals(1500f, lastCommand().getFloatExtra(InApiClient.EXTRA_FLOAT, 0), 0);

        tap(content, "b1-bets-14");
        // A short tap only shows a hint toast.
        assertEquals("Long click for reset", ShadowToast.getTextOfLatestToast());
        assertEquals(12.5f, AppState.records.best14, 0);
        longPress(content, "b1-bets-14");
        Intent reset = lastCommand();
        // The long press sends the reset command with 0 as its value and zeroes the record in
        // AppState as well.
        assertEquals(107, reset.getIntExtra(InApiClient.EXTRA_CMD, 0));
        assertEquals(0f, reset.getFloatExtra(InApiClient.EXTRA_FLOAT, -1), 0);
        assertEquals(0f, AppState.records.best14, 0);
        assertEquals("0.0 Sec", text("b1-bets-14"));
    }

    @Test
    public void aboutPageAndUnknownPromoCodes() {
        open();
        tap(nav, "id-about");
        // The about page lists the device brand from Build.BRAND.
        assertNotNull(byText(content.pages.find("id-about"), "Brand: " + Build.BRAND));

        // A short code and an eight-character one both go through the shared title dialog and are
        // rejected.
        for (String code : new String[]{"abc", "abcd1234"}) {
            tap(content, "b1-coupon");
            assertTrue(shown(R.id.dialog_title));
            assertEquals(app.getString(R.string.txt_promo_code),
                    ((android.widget.TextView) activity.findViewById(R.id.lblDialogTitle)).getText().toString());
            enterText(R.id.ed_title, code, R.id.btn_ok_title);
            assertEquals("unknown promo code", ShadowToast.getTextOfLatestToast());
        }
        // No rejected code turns on debug, the full version or extra skins, and the shared dialog
        // saves no car title.
        assertFalse(AppConfig.debug || AppState.extras.fullVersion || AppState.unlocks.extraSkins);
        assertNull(prefs().getString("car-title", null));
    }

    @Test
    public void ttsTestSaysTimeAndDate() {
        AppState.features.tts = true;
        // The static engine in CwgCommands is cleared so that a new one is made and the last
        // instance seen by ShadowTextToSpeech belongs to this test.
        ReflectionHelpers.setStaticField(CwgCommands.class, "tts", null);
        open();
        tap(nav, "id-system");
        // The date is read before the tap so it can be compared with the date the screen speaks.
        Calendar now = Calendar.getInstance();
        tap(content, "b1-use-tts");

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The init listener is called with SUCCESS, as the engine would on start-up, and only then
        // is the text checked.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String spoken = shadowOf(tts).getLastSpokenText();
        // The spoken text is hours, minutes and optional seconds with singular or plural words,
        // then a number and a capitalised word for the date.
        assertTrue(spoken, spoken.matches("\\d+ hours? \\d+ minutes?( \\d+ seconds?)? \\d+ [A-Z][a-z]+"));
        assertTrue(spoken, spoken.endsWith(new TimeFormatter().dateText(now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.MONTH) + 1)));

        // A new screen shows the setting as yes, so the tap also saved it.
        open();
        tap(nav, "id-system");
        assertEquals(app.getString(R.string.txt_yes), text("b1-use-tts"));
    }
}

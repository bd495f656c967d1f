/*
 * Exercises the skin chooser through its two trees, the nav tree of groups and the list tree of
 * skins, with real touch events aimed at item rectangles. open builds the activity and draws it
 * once, because item rectangles are only current after a draw. tapItem then taps an item's centre
 * and draws again, so the next find sees the new layout. AppState is static and shared between
 * tests, so reset puts the fields the screen reads back to known values before each one. The cases
 * cover picking a grid skin, the store link of an unowned theme, closing, a flag-gated group and
 * rotation.
 */
package com.zenveno.carwebguru.cwgtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zenveno.carwebguru.AppState;
import com.zenveno.carwebguru.ChooseSkinActivity;
import com.zenveno.carwebguru.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooseSkinActivityTest {

    /**
     * Kept so that the rotation test can push a configuration change through the same controller.
     */
    private ActivityController<ChooseSkinActivity> controller;
    private Activity activity;
    private TCWGTree nav;
    private TCWGTree list;

    /**
     * Other tests change these statics, so each test starts in portrait with full quality and
     * animation on.
     */
    @Before
    public void reset() {
        AppState.screen.landscape = false;
        AppState.settings.lowQuality = false;
        AppState.welcome.animationEnabled = true;
    }

    private void open() {
        controller = Robolectric.buildActivity(ChooseSkinActivity.class).setup();
        activity = controller.get();
        nav = activity.findViewById(R.id.treeNav);
        list = activity.findViewById(R.id.treeList);
        screen();
    }

    /** Lets the looper run (animations) and draws the screen, which lays the trees out. */
    private Bitmap screen() {
        // A second of looper time lets started animations run to their end before the frame is
        // drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a decor of zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Package-private and static so TCWGTreeTest reuses it. Down and up share one position and are
     * 50 ms apart, well under the long-press timeout, so the tree sees a plain tap.
     */
    static void tap(TCWGTree tree, float x, float y) {
        long now = SystemClock.uptimeMillis();
        tree.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tree.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the tap posted to the main looper before the caller checks any result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapItem(TCWGTree tree, TreeItem item) {
        assertNotNull(item);
        // Hits the centre of the item's last laid-out rectangle, so the item must have been drawn
        // at least once.
        tap(tree, item.rect.centerX(), item.rect.centerY());
        screen();
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void picksAGridSkinThroughTheTree() throws Exception {
        // The static flag is set by hand to agree with the landscape qualifiers before the
        // activity is built.
        AppState.screen.landscape = true;
        open();

        // the default group is shown and its nav button selected
        assertEquals("Mediabox", list.find("008", null).text);
        assertNotNull(list.find("empty", null));
        // 7 is the state a selected nav item reports here.
        assertEquals(7, nav.find("gDEF", null).getState());

        tapItem(nav, nav.find("gGRID", null));
        assertEquals(7, nav.find("gGRID", null).getState());
        // The previously selected group drops back to 5 once another is chosen.
        assertEquals(5, nav.find("gDEF", null).getState());
        // Switching group replaces the list content, so an item of the default group is gone.
        assertNull(list.find("008", null));
        for (int i = 1; i <= 6; i++) {
            assertEquals("Grid " + i, list.find("g0" + i, null).text);
        }

        Bitmap png = screen();
        // the build dir holds the resources that the test config names
        Properties config = new Properties();
        // The properties file is read from the system class path; if it is missing, the stream is
        // null and load throws.
        config.load(ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties"));
        File dir = new File(config.getProperty("android_resource_apk")).getParentFile();
        // The frame is written as a PNG next to the resource APK; the quality of 100 has no effect
        // because PNG is lossless.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "choose_skin.png"))) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        tapItem(list, list.find("g03", null));
        // Picking a skin sets RESULT_OK, puts the item's id under skin_id and 0 under skin_source,
        // and finishes the chooser.
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("g03", shadow.getResultIntent().getStringExtra("skin_id"));
        assertEquals(0, shadow.getResultIntent().getIntExtra("skin_source", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unownedPremiumThemeOpensItsStorePage() {
        open();
        // The premium group's items are only in the list tree after its nav button is tapped.
        tapItem(nav, nav.find("gPRO", null));

        // nothing is purchased, so every premium theme is a store link and none returns a skin
        assertNull(list.findByAction(17, null));
        TreeItem curve = list.findByAction(16, null);
        // The payload text carries the package whose store page the tap opens.
        assertEquals("com.carwebguru.theme.curve", curve.payload.getText());

        tapItem(list, curve);
        // The tap starts an activity whose data string holds that package, while the result stays
        // 0 (RESULT_CANCELED) and the chooser stays open.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertNotNull(store);
        assertTrue(store.getDataString().contains("com.carwebguru.theme.curve"));
        assertEquals(0, shadowOf(activity).getResultCode());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void homeClosesAndPromoButtonNeedsAFlag() {
        open();
        // Without the promo flag, no promo group button exists at all.
        assertNull(nav.find("gPROMO", null));
        // b0 finishes the screen without setting a result.
        tapItem(nav, nav.find("b0", null));
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultCode());

        // The flag has to be set before open builds the screen, and the finally block clears it
        // again because every later test shares AppState.
        AppState.promo.octa = true;
        try {
            open();
            tapItem(nav, nav.find("gPROMO", null));
            assertEquals("Octa", list.find("023", null).text);
        } finally {
            AppState.promo.octa = false;
        }
    }

    @Test
    public void rotationReloadsTheGroupWithMoreColumns() {
        open();
        tapItem(nav, nav.find("gGRID", null));
        // portrait: two columns, so Grid 3 starts the second row
        assertTrue(list.find("g03", null).rect.top > list.find("g01", null).rect.bottom);

        // setQualifiers adds landscape to the current qualifiers, and configurationChange hands
        // the new configuration to the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        screen();

        // The activity itself updated the static flag from the new configuration.
        assertTrue(AppState.screen.landscape);
        // the reload keeps the grids, three or more to a row
        assertEquals(7, nav.find("gGRID", null).getState());
        // Tops equal within half a pixel mean the first and third grids now share a row.
        assertEquals(list.find("g01", null).rect.top, list.find("g03", null).rect.top, 0.5f);
    }
}

/*
 * Tests the tree view on its own inside a bare activity. Items are added in code, drawn to lay
 * them out, and touched with raw events while a listener records each click and long click as a
 * string. The cases check which items a tap reaches, that a long press gives no click, that an
 * open dialog takes taps, drag scrolling with its end stop, and when the animator calls back.
 */
package com.zenveno.carwebguru.cwgtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zenveno.carwebguru.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TCWGTreeTest {

    private TCWGTree tree;
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void attach() {
        // Animation is off so the tree can be drawn at full alpha without waiting.
        AppState.welcome.animationEnabled = false;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        tree = new TCWGTree(activity);
        activity.setContentView(tree);
        tree.setup(true, false, false);
        tree.listener = new TCWGTree.TreeListener() {
            @Override
            public void onClick(TreeItem item) {
                // Each call is logged with the item's id, plus "on" when it is checked, so one
                // list shows both call order and toggle state.
                clicks.add("click " + item.getId() + (item.isChecked() ? " on" : ""));
            }

            @Override
            public void onLongClick(TreeItem item) {
                clicks.add("long " + item.getId());
            }
        };
    }

    private void draw() {
        shadowOf(Looper.getMainLooper()).idle();
        // Only the tree is drawn, into a bitmap of its own size.
        Bitmap bitmap = Bitmap.createBitmap(tree.getWidth(), tree.getHeight(), Bitmap.Config.ARGB_8888);
        tree.draw(new Canvas(bitmap));
    }

    private void tap(TreeItem item) {
        ChooseSkinActivityTest.tap(tree, item.rect.centerX(), item.rect.centerY());
    }

    private void touch(int action, float y, long time) {
        // Down time is 0 and only the event time varies; x is always the tree's horizontal centre.
        tree.dispatchTouchEvent(MotionEvent.obtain(0, time, action, tree.getWidth() / 2f, y, 0));
    }

    @Test
    public void tapsFlipTogglesAndReachOnlyNonPassiveItems() {
        TreeItem page = tree.pages.get(0);
        // The toggle and the box get fixed sizes so they have hit areas, and the label inside the
        // box is made passive.
        TreeItem toggle = page.addToggle("t", "Toggle", "", false, 1, 0);
        toggle.normal.setSize(50, 20);
        TreeItem box = page.addChild("box", "", 4, 2);
        box.normal.setSize(50, 50);
        TreeItem label = box.addChild("label", "Passive", 0, 3);
        label.setPassive(true);
        draw();

        tap(toggle);
        tap(toggle);
        // A tap on the passive label reaches its parent box instead.
        tap(label);
        // below the box only the page is hit, and pages are passive
        ChooseSkinActivityTest.tap(tree, 5, tree.getHeight() - 5);
        // The first tap turns the toggle on and the second turns it off.
        assertEquals("[click t on, click t, click box]", clicks.toString());

        // a long press calls onLongClick and the release no onClick
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, box.rect.centerY(), now);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Down and up are two seconds apart with the looper idled in between, so the long press is
        // detected while the finger is down.
        touch(MotionEvent.ACTION_UP, box.rect.centerY(), now + 2000);
        assertEquals("long box", clicks.get(clicks.size() - 1));
        // Only one entry was added, so the release after the long press gave no click.
        assertEquals(4, clicks.size());

        // an open dialog takes every tap; closed, the page gets them again
        TreeItem dialog = tree.dialogs.add("dlg");
        // The OK item is sized 100 by 100 so it has a hit area.
        dialog.addChild("ok", "OK", 0, 5).normal.setSize(100, 100);
        tree.showDialog("dlg", true);
        draw();
        tap(toggle);
        assertEquals("click ok", clicks.get(clicks.size() - 1));
        tree.closeDialogs(2, true);
        draw();
        // This third tap turns the toggle on again, which shows the tap made while the dialog was
        // open never reached it.
        tap(toggle);
        assertEquals("click t on", clicks.get(clicks.size() - 1));
    }

    @Test
    public void aLongListScrollsByDraggingAndStopsAtItsEnd() {
        TreeItem list = tree.pages.get(0).addList("list", 0, true, false);
        for (int i = 0; i < 10; i++) {
            // Ten rows, each given a fixed height value of 25, make the list longer than the tree.
            list.addChild("r" + i, "Row " + i, 0, 0).normal.layout.height.setValue(25);
        }
        draw();
        float rowHeight = tree.getHeight() / 4f;
        // Row 9 starts at or below the bottom edge, so the list has to be scrolled to reach it.
        assertTrue(list.children.get(9).rect.top >= tree.getHeight());

        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, tree.getHeight() - 10, now);
        // The drag moves up by half the tree's height, and the first row's top ends up that far
        // above the top edge.
        touch(MotionEvent.ACTION_MOVE, tree.getHeight() - 10 - rowHeight * 2, now + 50);
        touch(MotionEvent.ACTION_UP, tree.getHeight() - 10 - rowHeight * 2, now + 100);
        assertTrue("a drag is no tap", clicks.isEmpty());
        draw();
        assertEquals(-rowHeight * 2, list.children.get(0).rect.top, 1);

        // dragged far past the end, the last row ends at the bottom
        touch(MotionEvent.ACTION_DOWN, tree.getHeight() - 10, now);
        // A move to five heights above the tree overshoots; the scroll is clamped so row 9's
        // bottom meets the tree's bottom.
        touch(MotionEvent.ACTION_MOVE, -5 * tree.getHeight(), now + 50);
        touch(MotionEvent.ACTION_UP, -5 * tree.getHeight(), now + 100);
        draw();
        assertEquals(tree.getHeight(), list.children.get(9).rect.bottom, 1);
        // After scrolling, the last row can be reached by a tap.
        tap(list.children.get(9));
        assertEquals("[click r9]", clicks.toString());
    }

    @Test
    public void animatorCallsBackAfterStartReturns() {
        final List<String> calls = new ArrayList<>();
        for (boolean enabled : new boolean[] {false, true}) {
            AppState.welcome.animationEnabled = enabled;
            // The callback records the tree's alpha at the moment it runs.
            tree.animator.callback = () -> calls.add("done " + tree.getAlpha());
            tree.animator.start();
            // start returns before the callback runs in both modes, so the call comes later from
            // the looper.
            assertTrue(calls.isEmpty());
            // with animation the tree starts hidden and fades in; without, no frame is drawn
            assertEquals(enabled ? 0f : 1f, tree.getAlpha(), 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Either way, the callback sees full alpha after a second.
            assertEquals("[done 1.0]", calls.toString());
            calls.clear();
        }
    }
}

/*
 * Resets a tree through TreeHelper and rebuilds its first page as a static preview: a dark nav
 * panel on the left with three icon buttons, and a list on the right with a header and two
 * toggles. The activity serves only to look up the localized labels.
 */
package com.zenveno.carwebguru.theme;

import android.app.Activity;
import android.graphics.Color;

import com.zenveno.carwebguru.AppConfig;
import com.zenveno.carwebguru.R;
import com.zenveno.carwebguru.TreeHelper;
import com.zenveno.carwebguru.cwgtree.TCWGTree;
import com.zenveno.carwebguru.cwgtree.TreeItem;

/**
 * Applies the current theme (AppState.settings.themeColor, the tree fonts) to a tree and builds
 * a preview on its page 0: a nav panel with the selected button in the theme colour, and a list
 * with a header and toggles.
 */
public class ThemeApplier {

    private final Activity activity;
    private final TCWGTree tree;

    public ThemeApplier(Activity activity, TCWGTree tree) {
        this.activity = activity;
        this.tree = tree;
    }

    public void apply() {
        TreeHelper.setupTree(tree);
        tree.root.normal.background.setColor(Color.BLACK);

        TreeItem page = tree.pages.get(0);
        // Clearing page 0 first means that repeated apply calls replace the preview instead of
        // adding a second copy of every item.
        tree.clearItem(page);

        TreeItem nav = TreeHelper.createPanel(tree, page, "preview-nav", 0, 100, 1, true, Color.DKGRAY, false);
        // The nav takes 25 and the list takes 73 starting at 27, so a gap of 2 separates them and
        // the two together reach 100.
        nav.normal.layout.width.setValue(25);
        TreeHelper.addNavButton(nav, "preview-home", "u", text(R.string.act_home), 0, 7);
        TreeHelper.addNavButton(nav, "preview-speed", "y", text(R.string.txt_speed), 0, 5);
        TreeHelper.addNavButton(nav, "preview-music", "\ue0c4", text(R.string.txt_music), 0, 5);

        TreeItem list = page.addList("preview-list", 1, false, false);
        list.normal.setSize(73, 100);
        list.normal.setPosition(27, 0);

        TreeItem header = list.addLabel("preview-header", 1, AppConfig.APP_NAME, 0);
        header.normal.layout.height.setValue(20);
        header.normal.background.setColor(Color.DKGRAY);
        header.normal.leftLine.setWidth(2);
        header.normal.setAlign(0);

        // One toggle is on and one is off, so both states of the toggle style appear in the
        // preview.
        addToggle(list, "preview-speed-on", text(R.string.txt_speed), true);
        addToggle(list, "preview-music-on", text(R.string.txt_music), false);
    }

    private void addToggle(TreeItem list, String id, String title, boolean checked) {
        // The normal and active states get the same line width and corner radius, so only the
        // background differs when a toggle changes state.
        TreeItem toggle = list.addToggle(id, title, "", checked, 0, 0);
        toggle.normal.layout.height.setValue(20);
        toggle.normal.leftLine.setWidth(1);
        toggle.active.leftLine.setWidth(1);
        toggle.normal.corners.setRadius(6);
        toggle.active.corners.setRadius(6);
        toggle.active.background.setColor(Color.DKGRAY);
    }

    private String text(int resId) {
        return AppConfig.getString(activity, resId);
    }
}

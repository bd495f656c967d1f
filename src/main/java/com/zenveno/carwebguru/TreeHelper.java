/*
 * Sets a tree's fonts and builds the common pieces on it: panels placed along one side of a
 * parent, and nav buttons whose colours follow a selected or plain state and the current theme
 * colour. The shadow and shape helpers pass straight through to the item.
 */
package com.zenveno.carwebguru;

import android.graphics.Color;

import com.zenveno.carwebguru.cwgtree.TCWGTree;
import com.zenveno.carwebguru.cwgtree.TreeItem;

/**
 * Styling and builders shared by the screens that draw through a TCWGTree.
 */
public class TreeHelper {

    /** Nav state of the selected button; 5 and 6 are plain buttons. */
    private static final int NAV_SELECTED = 7;

    public static void setupTree(TCWGTree tree) {
        // Asset font files; either one that fails to load keeps the tree's previous font.
        tree.setFonts("fonts/awg.ttf", "fonts/RobotoCondensedRegular.ttf");
    }

    /**
     * A panel on parent (the tree's root when null) at position along its direction, size percent
     * long and across the whole parent; scroll makes it a scrolling list instead of equal parts.
     */
    public static TreeItem createPanel(TCWGTree tree, TreeItem parent, String id, float position, float size,
                                       float spacing, boolean vertical, int color, boolean scroll) {
        if (parent == null) parent = tree.root;
        // With scroll the panel comes from addList, which is not given vertical; vertical still
        // decides size and position below.
        TreeItem panel = scroll ? parent.addList(id, spacing, true, false) : parent.addPanel(id, spacing, vertical);
        if (vertical) {
            // Vertical: full width, size percent high; horizontal: full height, size percent wide.
            panel.normal.setSize(100, size);
            panel.normal.setPosition(0, position);
        } else {
            panel.normal.setSize(size, 100);
            panel.normal.setPosition(position, 0);
        }
        panel.normal.background.setColor(color);
        return panel;
    }

    /** A nav button: icon glyph over the caption. */
    public static TreeItem addNavButton(TreeItem panel, String id, String icon, String caption, int action, int state) {
        TreeItem button = panel.addChild(id, caption, 3, action);
        button.setIcon(icon);
        button.setSizePercent(80);
        // The same 80 percent sets the picture size and the font size of both the normal and the
        // active look.
        button.normal.font.size.setValue(80);
        button.active.font.size.setValue(80);
        button.normal.margins.set(1, 1, 1, 1);
        button.active.margins.set(1.5f, 1.5f, 0.5f, 0.5f);
        button.normal.corners.setRadius(4);
        button.active.corners.setRadius(4);
        // Applied last so the state colours replace whatever colours the button had.
        setNavState(state, button);
        return button;
    }

    /** Colours a nav button as selected (state 7) or plain; a null item is skipped. */
    public static void setNavState(int state, TreeItem item) {
        if (item == null) return;
        boolean selected = state == NAV_SELECTED;
        item.setState(state);
        // Colour 0 makes the tree skip the fill, so a plain button has no background in its normal
        // look. themeColor is read now, so a theme change needs setNavState again.
        item.normal.background.setColor(selected ? AppState.settings.themeColor : 0);
        item.normal.font.setColor(selected ? Color.BLACK : Color.WHITE);
        item.active.background.setColor(selected ? AppState.settings.themeColor : Color.GRAY);
        item.active.font.setColor(selected ? Color.BLACK : Color.WHITE);
    }

    /** A shade along the right and/or bottom edge of item, size in tenths of a dp. */
    public static void addShadow(TreeItem item, int color, float size, boolean right, boolean bottom) {
        // The tree draws it only at skin level 2 or above, as a gradient growing toward the edge.
        item.setShadow(color, size, right, bottom);
    }

    /** Shape 2 draws the item as a circle. */
    public static void applyShape(TreeItem item, int shape) {
        item.setShape(shape);
    }
}

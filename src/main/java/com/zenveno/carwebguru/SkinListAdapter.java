/*
 * Collects skin items and, on setItems, rebuilds page 0 as one list of rows with cols items each,
 * every item taking a 1/cols share of its row. Items stay collected after setItems, so clearCache
 * must run before a new set is added.
 */
package com.zenveno.carwebguru;

import android.content.Context;

import com.zenveno.carwebguru.cwgtree.TCWGTree;
import com.zenveno.carwebguru.cwgtree.TreeItem;

import java.util.ArrayList;

/**
 * Lays the skin items it is given out as a grid on page 0 of the list tree: rows of cols items,
 * rows visible at a time (the list scrolls), or all rows fitted in when it does not scroll.
 */
public class SkinListAdapter {

    private final TCWGTree tree;
    private final boolean scroll;
    private final ArrayList<TreeItem> items = new ArrayList<>();
    private int rows = 3;
    private int cols = 2;

    public SkinListAdapter(Context context, TCWGTree tree, boolean scroll) {
        this.tree = tree;
        this.scroll = scroll;
    }

    /** Drops the items added since the last setItems. */
    public void clearCache() {
        items.clear();
    }

    public void setStyle(int rows, int cols) {
        // Clamped to 1 so the divisions in setItems never divide by zero.
        this.rows = Math.max(1, rows);
        this.cols = Math.max(1, cols);
    }

    public void addItem(TreeItem item) {
        items.add(item);
    }

    /** Replaces the list on page 0 by the items added. */
    public void setItems() {
        TreeItem page = tree.pages.get(0);
        tree.clearItem(page);
        TreeItem list = page.addList("skin-list", 1, scroll, false);

        // Rows needed, rounded up, e.g. 5 items in 2 cols give 3; without scrolling each row then
        // gets 33.3% of the height.
        int lines = Math.max(1, (items.size() + cols - 1) / cols);
        float rowHeight = 100.0f / (scroll ? rows : lines);
        TreeItem row = null;
        for (int i = 0; i < items.size(); i++) {
            if (i % cols == 0) {
                row = list.addRow("skin-row-" + (i / cols), 1);
                row.normal.layout.height.setValue(rowHeight);
            }
            TreeItem item = items.get(i);
            // Changes the given item's own width, e.g. 2 cols give 50 each.
            item.normal.layout.width.setValue(100.0f / cols);
            row.addItem(item);
        }
    }
}

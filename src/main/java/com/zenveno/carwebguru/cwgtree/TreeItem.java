/*
 * Builds a tree of items in which each item owns its children list and keeps a parent link. The
 * add methods make a new item on the same TCWGTree, set its kind and fields, and append it last,
 * so siblings keep the order of the add calls. Containers (rows, lists, grids, panels) are made
 * passive, while plain items carry text, action and tag. find and findByAction walk the tree
 * depth-first in child order. style() chooses between the two TreeStyles from the pressed and
 * checked flags, and rect and inner are left for the tree's layout to fill.
 */
package com.zenveno.carwebguru.cwgtree;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One node of a TCWGTree: a page, dialog, row, list, grid, panel or a drawn item (text, label,
 * toggle, image, tile). Types for addChild: 0 text (picture left of the text), 2 image and 3 tile
 * (picture above the text), 4 box (holds its own children). A "|" in a text starts a new line.
 */
public class TreeItem {

    /**
     * findByAction only matches KIND_ITEM, so a page, row, list, grid or panel is never returned
     * for an action, though its children are searched.
     */
    static final int KIND_ITEM = 0;
    static final int KIND_PAGE = 1;
    static final int KIND_ROW = 2;
    static final int KIND_LIST = 3;
    static final int KIND_GRID = 4;
    static final int KIND_PANEL = 5;

    public static class Payload {
        private String text = "";

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * getBool returns false for a missing key and for any value that is not a Boolean; for
     * example, a stored String "true" reads as false.
     */
    public static class Properties extends HashMap<String, Object> {
        public boolean getBool(String key) {
            Object value = get(key);
            return (value instanceof Boolean) && (Boolean) value;
        }
    }

    public final TCWGTree tree;
    /**
     * Set by addItem and cleared by clearChildren; stays null for the root and for detached items.
     */
    TreeItem parent = null;
    final ArrayList<TreeItem> children = new ArrayList<>();

    public final TreeStyle normal = new TreeStyle();
    public final TreeStyle active = new TreeStyle();
    public final TreeStyle.Box box = new TreeStyle.Box();
    public final Payload payload = new Payload();
    public final Properties properties = new Properties();
    private final TreeStyle.GridStyle gridStyle = new TreeStyle.GridStyle();
    private final TreeStyle.PanelStyle panelStyle = new TreeStyle.PanelStyle();
    private final TreeStyle.TextLayout textLayout = new TreeStyle.TextLayout();

    int kind = KIND_ITEM;
    private String id = "";
    String text = "";
    String description = "";
    String icon = "";
    Bitmap image = null;
    boolean imageVisible = true;
    float sizePercent = 70;
    /**
     * The default of 2 makes the text twice as tall as the description.
     */
    float textScale = 2;
    int type = 0;
    int shape = 0;
    private int action = 0;
    private int tag = 0;
    private int group = 0;
    private int state = 0;
    boolean passive = false;
    boolean toggle = false;
    boolean checked = false;
    boolean visible = true;
    boolean pressed = false;

    // rows and columns of a grid, spacing (dp) of rows, lists, grids and panels
    int rows = 1, cols = 1;
    float spacing = 0;
    boolean vertical = true;
    boolean scrollable = false;
    boolean centered = false;
    /**
     * clearChildren sets this back to 0, so a refilled container starts at its top.
     */
    float scroll = 0;
    float contentSize = 0;

    int shadowColor = 0;
    float shadowSize = 0;
    boolean shadowRight, shadowBottom;

    // laid out by the tree: the item's box and its content box
    final RectF rect = new RectF();
    final RectF inner = new RectF();

    /**
     * Both states copy tree.textColor once, here. A later change to the tree's colour does not
     * reach items that already exist.
     */
    public TreeItem(TCWGTree tree) {
        this.tree = tree;
        normal.font.setColor(tree.textColor);
        active.font.setColor(tree.textColor);
    }

    // ---- children

    /** Adds an item made with new TreeItem(tree) as the last child. */
    public void addItem(TreeItem child) {
        // Only the parent link moves. An item added to a second parent also stays in the first
        // parent's list, with parent pointing at the second.
        child.parent = this;
        children.add(child);
    }

    /**
     * Shared by every add method. addItem is what makes this item the parent.
     */
    private TreeItem addNew(int kind, String id, boolean passive) {
        TreeItem item = new TreeItem(tree);
        item.kind = kind;
        item.id = id;
        item.passive = passive;
        addItem(item);
        return item;
    }

    /**
     * The item is not passive, so unlike containers it can be pressed. type follows the numbers
     * given in the class comment.
     */
    public TreeItem addChild(String id, String text, int type, int action) {
        TreeItem item = addNew(KIND_ITEM, id, false);
        item.text = text;
        item.type = type;
        item.action = action;
        return item;
    }

    /**
     * The line limit is set on both styles, so pressing the label does not change how many lines
     * it shows.
     */
    public TreeItem addLabel(String id, int lines, String text, int action) {
        TreeItem item = addChild(id, text, 0, action);
        item.normal.setLines(lines);
        item.active.setLines(lines);
        return item;
    }

    /**
     * Both states are set to align 0 (left), replacing TreeStyle's centred default. The tag is
     * kept for the caller to read back with getTag.
     */
    public TreeItem addToggle(String id, String title, String description, boolean checked, int action, int tag) {
        TreeItem item = addChild(id, title, 0, action);
        item.description = description;
        item.toggle = true;
        item.checked = checked;
        item.tag = tag;
        item.normal.setAlign(0);
        item.active.setAlign(0);
        return item;
    }

    public TreeItem addRow(String id, float spacing) {
        TreeItem item = addNew(KIND_ROW, id, true);
        item.spacing = spacing;
        return item;
    }

    /** A vertical list: children take their layout height in percent of the list's height. */
    public TreeItem addList(String id, float spacing, boolean scrollable, boolean centered) {
        TreeItem item = addNew(KIND_LIST, id, true);
        item.spacing = spacing;
        item.scrollable = scrollable;
        item.centered = centered;
        return item;
    }

    public TreeItem addGrid(String id, float spacing, int rows, int cols) {
        TreeItem item = addNew(KIND_GRID, id, true);
        item.spacing = spacing;
        item.rows = rows;
        item.cols = cols;
        return item;
    }

    /** Children share the panel equally along its direction. */
    public TreeItem addPanel(String id, float spacing, boolean vertical) {
        TreeItem item = addNew(KIND_PANEL, id, true);
        item.spacing = spacing;
        item.vertical = vertical;
        return item;
    }

    /**
     * Children lose their parent link before the list is emptied, so none of them still points
     * back at this item.
     */
    void clearChildren() {
        for (TreeItem child : children) {
            child.parent = null;
        }
        children.clear();
        scroll = 0;
    }

    /**
     * Pre-order search: this item first, then each child's subtree in list order. With duplicate
     * ids, the first one met in that order is returned.
     */
    TreeItem find(String id) {
        if (this.id.equals(id)) return this;
        for (TreeItem child : children) {
            TreeItem found = child.find(id);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Same pre-order walk as find, but containers are passed over while their children are still
     * searched.
     */
    TreeItem findByAction(int action) {
        if (kind == KIND_ITEM && this.action == action) return this;
        for (TreeItem child : children) {
            TreeItem found = child.findByAction(action);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A checked toggle stays in the active style after the press ends.
     */
    boolean isActive() {
        return pressed || checked;
    }

    TreeStyle style() {
        return isActive() ? active : normal;
    }

    // ---- properties

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
    }

    /**
     * setValue and setCaption both write the same text field, so whichever is called last wins.
     */
    public void setValue(String value) {
        this.text = value;
    }

    public void setCaption(String caption) {
        this.text = caption;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setImageVisible(boolean visible) {
        this.imageVisible = visible;
    }

    /** Size of the picture (image or icon) in percent of its place. */
    public void setSizePercent(float percent) {
        this.sizePercent = percent;
    }

    /** How many times taller the text is than the description under it. */
    public void setTextScale(float scale) {
        this.textScale = scale;
    }

    /** 2 draws the item as a circle. */
    public void setShape(int shape) {
        this.shape = shape;
    }

    /** A shade of the colour along the right and/or bottom edge, size in tenths of a dp. */
    public void setShadow(int color, float size, boolean right, boolean bottom) {
        shadowColor = color;
        shadowSize = size;
        shadowRight = right;
        shadowBottom = bottom;
    }

    public TreeStyle.TextLayout getTextLayout() {
        return textLayout;
    }

    public TreeStyle.GridStyle getGridStyle() {
        return gridStyle;
    }

    public TreeStyle.PanelStyle getPanelStyle() {
        return panelStyle;
    }
}

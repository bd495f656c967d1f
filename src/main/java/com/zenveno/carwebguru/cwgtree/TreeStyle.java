/*
 * Groups appearance values into small mutable holder classes. Each TreeStyle owns its Font, Fill,
 * Lines, Corners, Margins and Layout, created once as final fields, so callers change numbers in
 * place rather than swapping objects. A TreeItem holds two TreeStyles, one per state, but only one
 * Box, GridStyle, PanelStyle and TextLayout. setSize and setPosition write into the Layout.
 */
package com.zenveno.carwebguru.cwgtree;

import android.graphics.Typeface;

/**
 * How a tree item looks in one state (normal, or active while pressed or checked). Sizes of
 * lines, corners and margins are in dp; layout sizes and positions in percent of the parent;
 * font size in percent of the text line height.
 */
public class TreeStyle {

    public final Font font = new Font();
    public final Fill background = new Fill();
    public final Line border = new Line();
    public final Line leftLine = new Line();
    public final Corners corners = new Corners();
    public final Margins margins = new Margins();
    public final Layout layout = new Layout();

    // text align: 0 left, 1 center, 2 right
    public int align = 1;
    // 0 shows every line of the text
    public int lines = 0;

    public void setAlign(int align) {
        this.align = align;
    }

    public void setLines(int lines) {
        this.lines = lines;
    }

    /**
     * Width and height are in percent of the parent. A value of 0 keeps the parent's default size,
     * as Layout notes.
     */
    public void setSize(float width, float height) {
        layout.width.setValue(width);
        layout.height.setValue(height);
    }

    /**
     * Only this method sets positioned, and nothing in TreeStyle sets it back to false.
     */
    public void setPosition(float x, float y) {
        layout.x = x;
        layout.y = y;
        layout.positioned = true;
    }

    /**
     * A mutable float holder, so fields declared final, such as Font.size or Layout.width, can
     * still have their number changed.
     */
    public static class Value {
        public float value;

        public Value(float value) {
            this.value = value;
        }

        public void setValue(float value) {
            this.value = value;
        }

        public float getValue() {
            return value;
        }
    }

    public static class Font {
        // null: the tree's text font
        public Typeface typeface = null;
        /**
         * TreeItem's constructor overwrites this in both states with the tree's text colour.
         */
        public int color = 0xffffffff;
        /**
         * 60 percent of the text line height by default.
         */
        public final Value size = new Value(60.0f);
        public final Value scale = new Value(1.0f);

        public void setTypeface(Typeface typeface) {
            this.typeface = typeface;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }

    public static class Fill {
        /**
         * As an ARGB colour, 0 is fully transparent.
         */
        public int color = 0;

        public void setColor(int color) {
            this.color = color;
        }
    }

    public static class Line {
        public float width = 0;
        // 0: the theme colour
        public int color = 0;

        public void setWidth(float width) {
            this.width = width;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }

    public static class Corners {
        public float radius = 0;

        public void setRadius(float radius) {
            this.radius = radius;
        }
    }

    public static class Margins {
        public float left, top, right, bottom;

        public void set(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    public static class Layout {
        // as android.view.Gravity: 1 center, 3 left, 5 right; 0 is the parent's default
        public int gravity = 0;
        // 0: the parent's default size
        public final Value width = new Value(0);
        public final Value height = new Value(0);
        public float x, y;
        public boolean positioned = false;

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }
    }

    /** Spacing around an item and inside it, in every state. */
    public static class Box {
        public final Margins margins = new Margins();
        public final Margins padding = new Margins();
        // between a picture and the text
        public float spacing = 2;

        public void setMargins(float left, float top, float right, float bottom) {
            margins.set(left, top, right, bottom);
        }

        public void setPadding(float left, float top, float right, float bottom) {
            padding.set(left, top, right, bottom);
        }

        public void setSpacing(float spacing) {
            this.spacing = spacing;
        }
    }

    public static class Cell {
        public final Margins margins = new Margins();
        // height to width of a cell; 0 fills the cell
        public float ratio = 0;

        public void setMargins(float left, float top, float right, float bottom) {
            margins.set(left, top, right, bottom);
        }

        public void setRatio(float ratio) {
            this.ratio = ratio;
        }
    }

    public static class GridStyle {
        public final Cell cell = new Cell();
    }

    public static class PanelStyle {
        public final Margins margins = new Margins();
    }

    /** Where the picture sits beside the text: 0 left of it, 1 above it; -1 by the item type. */
    public static class TextLayout {
        /**
         * -1 leaves the choice to the item type: types 2 and 3 put the picture above the text, and
         * type 0 puts it left of the text.
         */
        public int align = -1;

        public void setAlign(int align) {
            this.align = align;
        }
    }
}

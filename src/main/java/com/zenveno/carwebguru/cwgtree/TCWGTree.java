/*
 * Builds, lays out, draws and handles touches for a tree of TreeItem in one View. Pages are
 * children of root, while dialogs live apart and are stacked in openDialogs when shown. Every draw
 * and every touch-down first runs layoutAll, which recomputes each item's rect and inner box from
 * percent sizes, dp margins and its kind (list, row, grid, panel or free), so changed styles show
 * after the next invalidate. onDraw paints root and then each open dialog over it. Touches go only
 * to the top dialog, or to root when none is open.
 */
package com.zenveno.carwebguru.cwgtree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zenveno.carwebguru.AppConfig;
import com.zenveno.carwebguru.AppState;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The app's tree widget: pages (page 0 is there from the start) and dialogs over them, holding
 * items laid out in percent of their parent, drawn with their styles and touched: a tap on a
 * non-passive item flips a toggle and calls listener.onClick, a long press listener.onLongClick,
 * a list longer than its box scrolls by dragging.
 */
public class TCWGTree extends View {

    /**
     * Both are called on the UI thread, from onTouchEvent or the posted long press; for a toggle,
     * onClick sees checked already flipped.
     */
    public interface TreeListener {
        void onClick(TreeItem item);

        void onLongClick(TreeItem item);
    }

    /** The pages or the dialogs of the tree. */
    public static class ItemList {
        private final TCWGTree tree;
        /**
         * True for pages: they hang under root and only the first starts visible. Dialogs stay
         * outside root and get a framed background.
         */
        private final boolean pages;
        private final ArrayList<TreeItem> items = new ArrayList<>();

        ItemList(TCWGTree tree, boolean pages) {
            this.tree = tree;
            this.pages = pages;
        }

        public TreeItem get(int index) {
            return items.get(index);
        }

        /**
         * Ids are not checked, so a duplicate id is still added and find returns the earlier item.
         */
        public TreeItem add(String id) {
            TreeItem item = new TreeItem(tree);
            item.kind = TreeItem.KIND_PAGE;
            item.setId(id);
            item.passive = true;
            if (pages) {
                item.visible = items.isEmpty();
                tree.root.addItem(item);
            } else {
                item.normal.background.setColor(0xf0202020);
                item.normal.border.setWidth(1);
                item.normal.corners.setRadius(6);
            }
            items.add(item);
            return item;
        }

        public TreeItem find(String id) {
            for (TreeItem item : items) {
                if (item.getId().equals(id)) return item;
            }
            return null;
        }
    }

    /**
     * With no listener, taps still press items and flip toggles.
     */
    public TreeListener listener = null;
    public TreeItem root;
    public ItemList pages;
    public ItemList dialogs;
    public final TreeAnimator animator;

    int textColor = Color.WHITE;
    private int backColor = Color.BLACK;
    private Typeface textFont = AppConfig.font;
    private Typeface iconFont = AppConfig.menuTag;

    private boolean scrollable = false;
    private boolean showBounds = false;
    private boolean showIds = false;
    private boolean showIcons = true;
    private boolean showImages = true;
    private boolean showDescriptions = true;
    private boolean clickEnabled = true;
    private boolean longClickEnabled = true;
    private boolean pressEnabled = true;
    private int skinLevel = 2;

    /**
     * Shown dialogs in opening order; the last one is drawn on top and alone takes touches.
     */
    private final ArrayList<TreeItem> openDialogs = new ArrayList<>();
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by each draw for the image and toggle boxes.
     */
    private final RectF tmp = new RectF();

    // touch
    private TreeItem pressedItem = null;
    private TreeItem scrollList = null;
    /**
     * downY tells a drag from a tap; lastY is where the previous scroll step ended.
     */
    private float downY, lastY;
    private boolean dragging = false;
    /**
     * Set when the long press fired, so the ACTION_UP that follows sends no click.
     */
    private boolean longFired = false;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            // A drag that began before the timeout cancels the long press.
            if (pressedItem != null && !dragging) {
                longFired = true;
                TreeItem item = pressedItem;
                // Released before the callback so the item is drawn unpressed.
                release();
                if (listener != null) listener.onLongClick(item);
            }
        }
    };

    public TCWGTree(Context context) {
        this(context, null);
    }

    public TCWGTree(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        animator = new TreeAnimator(this);
        clearItems();
    }

    // ---- building

    /** Empties the tree: a root holding an empty page 0, and no dialogs. */
    public void clearItems() {
        // New root, pages and dialogs replace the old ones, so old items are no longer drawn,
        // found or touched.
        root = new TreeItem(this);
        root.kind = TreeItem.KIND_PAGE;
        root.passive = true;
        pages = new ItemList(this, true);
        dialogs = new ItemList(this, false);
        openDialogs.clear();
        pages.add("page-0");
        // Also cancels a long press still pending on an old item.
        release();
    }

    /** scrollable lets lists scroll by dragging; the others draw item bounds and ids. */
    public void setup(boolean scrollable, boolean showBounds, boolean showIds) {
        // None of these setters redraws; the change shows at the next draw or touch.
        this.scrollable = scrollable;
        this.showBounds = showBounds;
        this.showIds = showIds;
    }

    public void setVisibleItems(boolean icons, boolean images, boolean descriptions) {
        showIcons = icons;
        showImages = images;
        showDescriptions = descriptions;
    }

    /**
     * Click off: taps do nothing and toggles stay as they are. Long click off: no timer is posted.
     * Press off: items never show pressed.
     */
    public void setEnabledItems(boolean click, boolean longClick, boolean press) {
        clickEnabled = click;
        longClickEnabled = longClick;
        pressEnabled = press;
    }

    /** Detail of drawing: below 1 no borders, lines or corners; below 2 no shadows. */
    public void setSkinLevel(int level) {
        skinLevel = level;
        invalidate();
    }

    public void setColors(int text, int background) {
        textColor = text;
        backColor = background;
    }

    /** Loads the icon font and the text font from the assets; a missing one keeps the app's. */
    public void setFonts(String iconAsset, String textAsset) {
        iconFont = loadFont(iconAsset, iconFont);
        textFont = loadFont(textAsset, textFont);
    }

    private Typeface loadFont(String asset, Typeface def) {
        try {
            // Any failure, such as a missing asset, returns def.
            return Typeface.createFromAsset(getContext().getAssets(), asset);
        } catch (Exception e) {
            return def;
        }
    }

    /** An image from the assets, or null when there is none. */
    public Bitmap loadBitmap(String asset) {
        // try-with-resources closes the stream; data that cannot be decoded gives null from
        // decodeStream.
        try (InputStream in = getContext().getAssets().open(asset)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    public void finishBuild() {
        // Layout itself runs in onDraw; requestLayout only asks the View for a new measure pass.
        requestLayout();
        invalidate();
    }

    public void begin() {
        finishBuild();
        animator.start();
    }

    public void redraw() {
        invalidate();
    }

    // ---- finding and changing

    public TreeItem find(String id, TreeItem parent) {
        // With a parent only that subtree is searched; otherwise root comes first, then dialogs in
        // creation order. The first match wins, so a page item hides a dialog item with the same
        // id.
        if (parent != null) return parent.find(id);
        TreeItem found = root.find(id);
        for (int i = 0; found == null && i < dialogs.items.size(); i++) {
            found = dialogs.items.get(i).find(id);
        }
        return found;
    }

    public TreeItem findByAction(int action, TreeItem parent) {
        if (parent != null) return parent.findByAction(action);
        TreeItem found = root.findByAction(action);
        for (int i = 0; found == null && i < dialogs.items.size(); i++) {
            found = dialogs.items.get(i).findByAction(action);
        }
        return found;
    }

    public void setText(String id, String text) {
        updateText(id, text, null);
    }

    public void updateText(String id, String text, TreeItem parent) {
        // An unknown id is ignored.
        TreeItem item = find(id, parent);
        if (item != null) item.setValue(text);
    }

    public void setValueByAction(int action, String text) {
        TreeItem item = findByAction(action, null);
        if (item != null) item.setValue(text);
    }

    public void clearItem(TreeItem item) {
        if (item != null) item.clearChildren();
    }

    public void selectPage(String id, boolean animate) {
        // An unknown id leaves the pages as they are; otherwise every page with that id is shown
        // and all others are hidden.
        if (pages.find(id) == null) return;
        for (TreeItem page : pages.items) {
            page.visible = page.getId().equals(id);
        }
        if (animate) animator.start();
        invalidate();
    }

    public void showDialog(String id, boolean redraw) {
        TreeItem dialog = dialogs.find(id);
        // A dialog that is already open is neither added again nor moved to the top.
        if (dialog != null && !openDialogs.contains(dialog)) openDialogs.add(dialog);
        if (redraw) invalidate();
    }

    public void closeDialog(boolean redraw) {
        closeDialogs(1, redraw);
    }

    /** Closes up to count dialogs, the top one first. */
    public void closeDialogs(int count, boolean redraw) {
        // A count above the number open closes them all; zero or less closes none.
        for (int i = 0; i < count && !openDialogs.isEmpty(); i++) {
            openDialogs.remove(openDialogs.size() - 1);
        }
        if (redraw) invalidate();
    }

    // ---- layout

    private float dp(float value) {
        // Converts dp to px, e.g. 4 dp at density 2 is 8 px.
        return value * density;
    }

    private static float percent(float value, float of, float def) {
        // A value of 0 or less takes def: percent(0, 600, 15) is 90, percent(50, 600, 15) is 300.
        return (value > 0 ? value : def) * of / 100.0f;
    }

    private void layoutAll() {
        layoutItem(root, 0, 0, getWidth(), getHeight());
        // Dialogs get the view less 5% on each side: 1000x600 gives 50,30 to 950,570.
        float mx = getWidth() * 0.05f, my = getHeight() * 0.05f;
        for (TreeItem dialog : openDialogs) {
            layoutItem(dialog, mx, my, getWidth() - mx, getHeight() - my);
        }
    }

    private void layoutItem(TreeItem item, float left, float top, float right, float bottom) {
        TreeStyle.Margins m = item.style().margins, bm = item.box.margins, p = item.box.padding;
        // The outer rect is the given box shrunk by the style margins plus the box margins, both
        // in dp; children go inside inner, which is the rect less padding.
        item.rect.set(left + dp(m.left + bm.left), top + dp(m.top + bm.top),
                right - dp(m.right + bm.right), bottom - dp(m.bottom + bm.bottom));
        RectF c = item.inner;
        c.set(item.rect.left + dp(p.left), item.rect.top + dp(p.top),
                item.rect.right - dp(p.right), item.rect.bottom - dp(p.bottom));
        float w = c.width(), h = c.height(), sp = dp(item.spacing);
        int n = item.children.size();

        switch (item.kind) {
            case TreeItem.KIND_LIST: {
                // Children stack downward; height defaults to 15% and width to 100% of the inner
                // box.
                float total = 0;
                for (TreeItem child : item.children) {
                    total += percent(child.normal.layout.height.value, h, 15) + sp;
                }
                // Spacing counts only between children, not after the last: four 120 px children
                // with 8 px spacing give 504.
                item.contentSize = Math.max(0, total - sp);
                float max = Math.max(0, item.contentSize - h);
                // Scroll is clamped here on every layout, so a drag may overshoot: 504 px of
                // content in a 400 px box gives a max of 104.
                item.scroll = Math.max(0, Math.min(item.scroll, max));
                float y = c.top - item.scroll;
                // A centred list that fits starts lower by half the free room, e.g. 240 px in 400
                // px starts 80 down.
                if (item.centered && max == 0) y += (h - item.contentSize) / 2;
                for (TreeItem child : item.children) {
                    float ch = percent(child.normal.layout.height.value, h, 15);
                    layoutItem(child, c.left, y, c.left + percent(child.normal.layout.width.value, w, 100), y + ch);
                    y += ch + sp;
                }
                break;
            }

            case TreeItem.KIND_ROW: {
                // Width percents are of the room left after the gaps: 400 px, two 50% children and
                // 10 px spacing give 195 each, the second starting at 205.
                float avail = w - sp * Math.max(0, n - 1);
                float x0 = c.left, x1 = c.right;
                for (TreeItem child : item.children) {
                    TreeStyle.Layout l = child.normal.layout;
                    // Width 0 takes all the room still free between the left and right stacks.
                    float cw = l.width.value > 0 ? avail * l.width.value / 100 : x1 - x0;
                    if (l.positioned) {
                        // Positioned children use the whole width, not avail, and move neither
                        // stack.
                        float x = c.left + w * l.x / 100;
                        layoutItem(child, x, c.top, x + w * l.width.value / 100, c.bottom);
                    } else if (l.gravity == 5) {
                        layoutItem(child, x1 - cw, c.top, x1, c.bottom);
                        x1 -= cw + sp;
                    } else if (l.gravity == 1) {
                        layoutItem(child, c.centerX() - cw / 2, c.top, c.centerX() + cw / 2, c.bottom);
                    } else {
                        layoutItem(child, x0, c.top, x0 + cw, c.bottom);
                        x0 += cw + sp;
                    }
                }
                break;
            }

            case TreeItem.KIND_GRID: {
                // Rows and cols are at least 1; child i goes to column i % cols and row i / cols,
                // so children past rows*cols land below the box.
                int cols = Math.max(1, item.cols), rows = Math.max(1, item.rows);
                float cw = (w - sp * (cols - 1)) / cols, ch = (h - sp * (rows - 1)) / rows;
                TreeStyle.Cell cell = item.getGridStyle().cell;
                for (int i = 0; i < n; i++) {
                    float x = c.left + (i % cols) * (cw + sp) + dp(cell.margins.left);
                    float y = c.top + (i / cols) * (ch + sp) + dp(cell.margins.top);
                    float iw = cw - dp(cell.margins.left + cell.margins.right);
                    float ih = ch - dp(cell.margins.top + cell.margins.bottom);
                    // With a ratio set, a cell taller than width*ratio shrinks to it and is
                    // centred: 200 wide, 300 high and ratio 1 give 200 high, 50 px down.
                    if (cell.ratio > 0 && iw * cell.ratio < ih) {
                        y += (ih - iw * cell.ratio) / 2;
                        ih = iw * cell.ratio;
                    }
                    layoutItem(item.children.get(i), x, y, x + iw, y + ih);
                }
                break;
            }

            case TreeItem.KIND_PANEL: {
                // The panel style's margins inset every part.
                TreeStyle.Margins pm = item.getPanelStyle().margins;
                // Equal parts along the direction, with n at least 1 in the divisor: 300 px, 3
                // children and 6 px spacing give 96 each, at 0, 102 and 204.
                float size = ((item.vertical ? h : w) - sp * Math.max(0, n - 1)) / Math.max(1, n);
                for (int i = 0; i < n; i++) {
                    float a = i * (size + sp);
                    if (item.vertical) {
                        layoutItem(item.children.get(i), c.left + dp(pm.left), c.top + a + dp(pm.top),
                                c.right - dp(pm.right), c.top + a + size - dp(pm.bottom));
                    } else {
                        layoutItem(item.children.get(i), c.left + a + dp(pm.left), c.top + dp(pm.top),
                                c.left + a + size - dp(pm.right), c.bottom - dp(pm.bottom));
                    }
                }
                break;
            }

            default: {
                // positioned children where they are set, the others stacked from the top
                float y = c.top;
                for (TreeItem child : item.children) {
                    TreeStyle.Layout l = child.normal.layout;
                    // Width and height default to 100% of the inner box.
                    float cw = percent(l.width.value, w, 100), ch = percent(l.height.value, h, 100);
                    if (l.positioned) {
                        float x = c.left + w * l.x / 100, cy = c.top + h * l.y / 100;
                        layoutItem(child, x, cy, x + cw, cy + ch);
                    } else {
                        // Gravity 3 is left, 5 right, and anything else centred.
                        float x = l.gravity == 3 ? c.left : (l.gravity == 5 ? c.right - cw : c.centerX() - cw / 2);
                        layoutItem(child, x, y, x + cw, y + ch);
                        if (child.kind != TreeItem.KIND_PAGE) y += ch; // pages lie over each other
                    }
                }
                break;
            }
        }
    }

    // ---- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layout runs on every draw, so sizes follow the current view size and styles.
        layoutAll();
        canvas.drawColor(backColor);
        drawItem(canvas, root);
        for (TreeItem dialog : openDialogs) {
            // Each dialog first gets a colour wash over everything drawn before it, so two open
            // dialogs shade the page twice.
            canvas.drawColor(0x99000000);
            drawItem(canvas, dialog);
        }
    }

    private int accent(int color) {
        // Colour 0 means the theme colour, read at draw time.
        return color != 0 ? color : AppState.settings.themeColor;
    }

    private void drawItem(Canvas canvas, TreeItem item) {
        // An invisible item hides its whole subtree.
        if (!item.visible) return;
        TreeStyle st = item.style();
        RectF r = item.rect;
        float radius = skinLevel >= 1 ? dp(st.corners.radius) : 0;
        RectF shape = r;
        if (item.shape == 2) {
            // Shape 2 draws in a centred square on the smaller side, with a radius of half that
            // side: 200x100 gives a 100 px circle.
            float half = Math.min(r.width(), r.height()) / 2;
            shape = new RectF(r.centerX() - half, r.centerY() - half, r.centerX() + half, r.centerY() + half);
            radius = half;
        }
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);

        // A background of 0 draws no fill at all.
        if (st.background.color != 0) {
            paint.setColor(st.background.color);
            canvas.drawRoundRect(shape, radius, radius, paint);
        }

        // Content comes before the lines, border and children, so children paint over it.
        drawContent(canvas, item, st);

        if (skinLevel >= 1 && st.leftLine.width > 0) {
            paint.setColor(accent(st.leftLine.color));
            canvas.drawRect(r.left, r.top, r.left + dp(st.leftLine.width), r.bottom, paint);
        }

        if (skinLevel >= 1 && st.border.width > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(st.border.width));
            paint.setColor(accent(st.border.color));
            canvas.drawRoundRect(shape, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        if (item.kind == TreeItem.KIND_LIST) {
            canvas.save();
            // Clipped to inner so scrolled children outside the list's box are not drawn; the
            // restore below pairs with this save.
            canvas.clipRect(item.inner);
        }
        for (TreeItem child : item.children) {
            drawItem(canvas, child);
        }
        if (item.kind == TreeItem.KIND_LIST) canvas.restore();

        if (skinLevel >= 2 && item.shadowSize > 0) {
            // shadowSize is in tenths of a dp; the gradient runs from colour 0 to shadowColor at
            // the edge.
            float t = dp(item.shadowSize / 10);
            if (item.shadowRight) {
                paint.setShader(new LinearGradient(r.right - t, 0, r.right, 0, 0, item.shadowColor, Shader.TileMode.CLAMP));
                canvas.drawRect(r.right - t, r.top, r.right, r.bottom, paint);
            }
            if (item.shadowBottom) {
                paint.setShader(new LinearGradient(0, r.bottom - t, 0, r.bottom, 0, item.shadowColor, Shader.TileMode.CLAMP));
                canvas.drawRect(r.left, r.bottom - t, r.right, r.bottom, paint);
            }
            paint.setShader(null);
        }

        if (showBounds) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.RED);
            canvas.drawRect(r, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        if (showIds && !item.getId().isEmpty()) {
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(dp(8));
            paint.setColor(Color.YELLOW);
            canvas.drawText(item.getId(), r.left + 2, r.top + dp(8), paint);
        }
    }

    /** Picture (image or icon glyph), toggle mark and text of an item. */
    private void drawContent(Canvas canvas, TreeItem item, TreeStyle st) {
        RectF c = item.inner;
        // An image wins over an icon when both are set.
        boolean hasImage = showImages && item.imageVisible && item.image != null;
        boolean hasIcon = showIcons && !hasImage && !item.icon.isEmpty();
        boolean hasText = !item.text.isEmpty();
        RectF textBox = new RectF(c);

        if (hasImage || hasIcon) {
            // A text layout align of 0 or more picks the arrangement; otherwise type 2 or above
            // puts the picture above the text, and lower types put it beside the text.
            int arrange = item.getTextLayout().align >= 0 ? item.getTextLayout().align : (item.type >= 2 ? 1 : 0);
            RectF pic = new RectF(c);
            if (hasText && arrange == 0) {
                // Beside the text: a box on the left as wide as the area is high, but at most half
                // the width.
                pic.right = c.left + Math.min(c.height(), c.width() / 2);
                textBox.left = pic.right + dp(item.box.spacing);
            } else if (hasText) {
                // Above the text: the top 70%, leaving 30% for text.
                pic.bottom = c.bottom - c.height() * 0.3f;
                textBox.top = pic.bottom;
            }
            float k = item.sizePercent / 100.0f;
            // sizePercent shrinks the picture about its centre, e.g. 80 insets 10% on each side.
            pic.inset(pic.width() * (1 - k) / 2, pic.height() * (1 - k) / 2);

            if (hasImage) {
                // Fits the whole image, keeping its aspect ratio, centred in the picture box.
                float scale = Math.min(pic.width() / item.image.getWidth(), pic.height() / item.image.getHeight());
                float iw = item.image.getWidth() * scale, ih = item.image.getHeight() * scale;
                tmp.set(pic.centerX() - iw / 2, pic.centerY() - ih / 2, pic.centerX() + iw / 2, pic.centerY() + ih / 2);
                canvas.drawBitmap(item.image, null, tmp, paint);
            } else {
                paint.setTypeface(iconFont);
                paint.setColor(st.font.color);
                paint.setTextSize(Math.min(pic.width(), pic.height()) * 0.8f);
                drawLine(canvas, item.icon, pic.left, pic.right, pic.centerY(), 1);
            }
        }

        if (item.toggle) {
            // The mark is a square 40% of the text box's height at its right end, filled when
            // checked and outlined otherwise; the text then ends left of it.
            float s = textBox.height() * 0.4f;
            tmp.set(textBox.right - s * 1.5f, textBox.centerY() - s / 2, textBox.right - s / 2, textBox.centerY() + s / 2);
            paint.setColor(item.checked ? AppState.settings.themeColor : st.font.color);
            paint.setStyle(item.checked ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            canvas.drawRoundRect(tmp, s / 5, s / 5, paint);
            paint.setStyle(Paint.Style.FILL);
            textBox.right = tmp.left;
        }

        if (!hasText) return;
        boolean hasDescription = showDescriptions && !item.description.isEmpty();
        // With a description, textScale parts go to the text and one part to the description:
        // textScale 2 gives two thirds and one third.
        float mainHeight = hasDescription ? textBox.height() * item.textScale / (item.textScale + 1) : textBox.height();
        float left = textBox.left + dp(3), right = textBox.right - dp(3);

        // "|" splits the text into lines that each get an equal share of the height; st.lines
        // above 0 caps how many are drawn.
        String[] lines = item.text.split("\\|");
        int count = st.lines > 0 ? Math.min(st.lines, lines.length) : lines.length;
        float lineHeight = mainHeight / count;
        paint.setTypeface(st.font.typeface != null ? st.font.typeface : textFont);
        paint.setColor(st.font.color);
        for (int i = 0; i < count; i++) {
            // The font size is the line height times the font size percent and the scale, then
            // shrunk to fit the width.
            fitText(lines[i], lineHeight * st.font.size.value / 100 * st.font.scale.value, right - left);
            drawLine(canvas, lines[i], left, right, textBox.top + lineHeight * (i + 0.5f), st.align);
        }

        if (hasDescription) {
            float descHeight = textBox.height() - mainHeight;
            // Keeps the font's RGB and replaces its alpha.
            paint.setColor((st.font.color & 0x00ffffff) | 0xaa000000);
            fitText(item.description, descHeight * 0.7f, right - left);
            drawLine(canvas, item.description, left, right, textBox.top + mainHeight + descHeight / 2, st.align);
        }
    }

    /** Sets the text size, made smaller where the text is wider than the room. */
    private void fitText(String text, float size, float room) {
        paint.setTextSize(Math.max(1, size));
        float width = paint.measureText(text);
        // Scales down to the room: size 40, width 300 and room 200 give 26.7; the size never goes
        // below 1.
        if (width > room && room > 0) paint.setTextSize(Math.max(1, size * room / width));
    }

    private void drawLine(Canvas canvas, String text, float left, float right, float centerY, int align) {
        float width = paint.measureText(text);
        // Align 0 is left, 2 right, and any other centred.
        float x = align == 0 ? left : (align == 2 ? right - width : (left + right - width) / 2);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The baseline is moved so the glyphs' ascent-to-descent box is centred on centerY.
        canvas.drawText(text, x, centerY - (fm.ascent + fm.descent) / 2, paint);
    }

    // ---- touch

    private TreeItem hit(TreeItem item, float x, float y) {
        if (!item.visible || !item.rect.contains(x, y)) return null;
        // Outside a list's inner box nothing in it can be hit, so scrolled-out children cannot be
        // pressed.
        if (item.kind == TreeItem.KIND_LIST && !item.inner.contains(x, y)) return null;
        // Last child first, since it is drawn on top.
        for (int i = item.children.size() - 1; i >= 0; i--) {
            TreeItem found = hit(item.children.get(i), x, y);
            if (found != null) return found;
        }
        // A passive item is never the target, though its children can be.
        return item.passive ? null : item;
    }

    private TreeItem hitList(TreeItem item, float x, float y) {
        if (!item.visible || !item.rect.contains(x, y)) return null;
        for (TreeItem child : item.children) {
            TreeItem found = hitList(child, x, y);
            if (found != null) return found;
        }
        // Only a scrollable list whose content is longer than its box qualifies; the deepest such
        // list under the point wins.
        boolean longer = item.kind == TreeItem.KIND_LIST && item.scrollable && item.contentSize > item.inner.height();
        return longer && item.inner.contains(x, y) ? item : null;
    }

    private void release() {
        if (pressedItem != null) pressedItem.pressed = false;
        pressedItem = null;
        removeCallbacks(longPress);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Layout comes first so the hit test uses current rects.
                layoutAll();
                // While a dialog is open only the top one takes touches, and the pages under it
                // cannot be pressed.
                TreeItem top = openDialogs.isEmpty() ? root : openDialogs.get(openDialogs.size() - 1);
                pressedItem = hit(top, x, y);
                scrollList = scrollable ? hitList(top, x, y) : null;
                downY = lastY = y;
                dragging = false;
                longFired = false;
                if (pressedItem != null) {
                    // With press off the item still gets its click; only its pressed look is
                    // skipped.
                    pressedItem.pressed = pressEnabled;
                    if (longClickEnabled) postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                }
                invalidate();
                return true;
            }

            case MotionEvent.ACTION_MOVE:
                // A drag needs a scrollable list under the finger and starts once the finger moves
                // vertically past the touch slop; it then cancels the press.
                if (scrollList != null && (dragging || Math.abs(y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                    dragging = true;
                    release();
                    // Moving the finger up raises scroll, which moves the content up; the next
                    // layout clamps it.
                    scrollList.scroll += lastY - y;
                    lastY = y;
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP: {
                TreeItem item = pressedItem;
                release();
                // No click after a drag or a fired long press, or while clicks are off.
                if (item != null && !dragging && !longFired && clickEnabled) {
                    // The toggle flips before the listener runs, so the listener sees the new
                    // state.
                    if (item.toggle) item.checked = !item.checked;
                    performClick();
                    if (listener != null) listener.onClick(item);
                }
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture only releases; it never clicks.
                release();
                return true;
        }
        return super.onTouchEvent(event);
    }
}

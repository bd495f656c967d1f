/*
 * Shows a full-screen skin picker built from two trees: a column of group buttons and a list of
 * skin tiles filled through a SkinListAdapter. onCreate wires both trees, builds the group buttons
 * and selects the default group, which fills the list. Each group button carries a negative group
 * number, and loadSkinGroup turns that number into tiles. A tile either returns its skin id to the
 * caller as an activity result or opens a market link for a package name. The shared AppState
 * purchase, promo, option and screen flags decide which tiles appear, and a real orientation
 * change rebuilds the list.
 */
package com.zenveno.carwebguru;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.zenveno.carwebguru.cwgtree.TCWGTree;
import com.zenveno.carwebguru.cwgtree.TreeItem;
import com.zenveno.carwebguru.utils.DialogUtils;
import com.zenveno.carwebguru.utils.TimeSpan;

public class ChooseSkinActivity extends Activity {

    /**
     * Gives the state value passed to TreeHelper.setNavState: 7 for the selected button and 5 for
     * every other button.
     */
    private int navState(boolean selected) {
        int res;
        if (selected) {
            res = 7;
        } else {
            res = 5;
        }
        return res;
    }

    /**
     * Tree of group buttons. It is assigned in initTrees and stays null until onCreate runs that
     * method.
     */
    private TCWGTree navTree = null;
    /**
     * Tree that hosts the skin tiles. The adapter adds items into it, and it is redrawn after each
     * group load.
     */
    private TCWGTree listTree = null;
    /**
     * Last group loaded, which reloadSkins reuses. The initial 0 matches no case, so it would
     * select the default list.
     */
    private int currentGroup = 0;

    /**
     * Created in initTrees, so loadSkinGroup and both add methods need initTrees to have run
     * first.
     */
    private SkinListAdapter skinAdapter = null;

    /**
     * Rebuilds the current group so that a new orientation gets its own column layout.
     */
    private void reloadSkins() {
        loadSkinGroup(currentGroup);
    }

    /**
     * Replaces the tiles with one group's skins. It clears the adapter cache, sets the layout for
     * the orientation, adds the group's tiles, and then commits them with setItems and redraws.
     */
    private void loadSkinGroup(int group) {
        currentGroup = group;
        skinAdapter.clearCache();

        // Style values depend on orientation. Landscape uses 2, followed by 5 on wide screens or 3
        // otherwise; portrait uses 3 and 2.
        if (AppState.screen.landscape) {
            skinAdapter.setStyle(2, (DialogUtils.isWideScreen()? 5 : 3));
        } else {
            skinAdapter.setStyle(3, 2);
        }

        // Group numbers come from the nav actions: -6 promo, -5 premium, -2 grids and -7 a debug
        // list. -1 and any other value fall to the default list.
        switch (group) {
            case -7:
                addSkinItem("skins/debug.png", "dbg-loc", "Location|debug");
                break;

            case -6:
                // Each promo flag adds its skin as a directly selectable tile, whatever the
                // purchase state.
                if (AppState.promo.curve) { // curve
                    addSkinItem("skins/curve/curve.png", "026", "Curve");
                }


                if (AppState.promo.range) { // range
                    addSkinItem("skins/range/range.png", "010P", "Range");
                }


                if (AppState.promo.captain) { // captain
                    addSkinItem("skins/captain/captain.png", "captain", "Captain");
                }


                if (AppState.promo.road) { // road
                    addSkinItem("skins/road/road.png", "012P", "Road");
                }


                if (AppState.promo.cassette) { // cassette
                    addSkinItem("skins/cassette/cassette.png", "022", "Cassette");
                }

                if (AppState.promo.blureMusic) { // blure-music
                    addSkinItem("skins/blure-music/blure-music.png", "blure-music", "Blure Music");
                }

                if (AppState.promo.bitMusic) { // bit-music
                    addSkinItem("skins/bit-music/bit-music.png", "bit-music", "Bit Music");
                }

                if (AppState.promo.circles3) { // circles3
                    addSkinItem("skins/circles3/circles3.png", "circles3", "3 Circles");
                }

                if (AppState.promo.gridline) { // gridline
                    addSkinItem("skins/gridline/gridline.png", "025", "Gridline");
                }

                if (AppState.promo.spyder) { // spyder
                    addSkinItem("skins/spyder/spyder.png", "013P", "Spyder");
                }

                if (AppState.promo.octa) { // octa
                    addSkinItem("skins/octa/octa.png", "023", "Octa");
                }


                break;

            case -5:
                // A premium skin gets a selectable tile when it is purchased or promoted, and a
                // market link otherwise. Octa checks only the purchase flag.
                addSkinThemeItem((AppState.purchased.curve || AppState.promo.curve), "curve", "Curve", "026", "com.carwebguru.theme.curve");
                addSkinThemeItem((AppState.purchased.road || AppState.promo.road), "road", "Road", "012P", "com.carwebguru.theme.road");
                addSkinThemeItem((AppState.purchased.range || AppState.promo.range), "range", "Range", "010P", "com.carwebguru.theme.range");
                addSkinThemeItem((AppState.purchased.captain || AppState.promo.captain), "captain", "Captain", "captain", "com.carwebguru.theme.captain");
                addSkinThemeItem((AppState.purchased.cassette || AppState.promo.cassette), "cassette", "Cassette", "022", "com.carwebguru.theme.cassette");
                addSkinThemeItem((AppState.purchased.bitMusic || AppState.promo.bitMusic), "bit-music", "Bit Music", "bit-music", "com.carwebguru.theme.bitmusic");
                addSkinThemeItem((AppState.purchased.circles3 || AppState.promo.circles3), "circles3", "3 Circles", "circles3", "com.carwebguru.theme.circles3");
                addSkinThemeItem((AppState.purchased.blureMusic || AppState.promo.blureMusic), "blure-music", "Blure Music", "blure-music", "com.carwebguru.theme.bluremusic");
                addSkinThemeItem((AppState.purchased.gridline || AppState.promo.gridline), "gridline", "Gridline", "025", "com.carwebguru.theme.gridline");
                addSkinThemeItem((AppState.purchased.spyder || AppState.promo.spyder), "spyder", "Spyder", "013P", "com.carwebguru.theme.spyder");
                addSkinThemeItem((AppState.purchased.octa), "octa", "Octa", "023", "com.carwebguru.theme.octa");


                // Debug builds also add placeholder tiles carrying the premium skin ids, which
                // makes those ids selectable without a purchase.
                if (AppConfig.DEBUG) {
                    addSkinItem("skins/default/empty.png", "022", "Cassette");
                    addSkinItem("skins/default/empty.png", "012P", "Road");
                    addSkinItem("skins/default/empty.png", "010P", "Range");
                    addSkinItem("skins/default/empty.png", "026", "Curve");
                    addSkinItem("skins/default/empty.png", "013P", "Spyder");
                    addSkinItem("skins/default/empty.png", "023", "Octa");
                    addSkinItem("skins/default/empty.png", "025", "Gridline");
                    addSkinItem("skins/default/empty.png", "blure-music", "Blure Music");
                    addSkinItem("skins/default/empty.png", "bit-music", "Bit Music");
                    addSkinItem("skins/default/empty.png", "circles3", "3 Circles");
                }
                break;

            case -2 :
                addSkinItem("skins/grids/g001.png", "g01", "Grid 1");
                addSkinItem("skins/grids/g002.png", "g02", "Grid 2");
                addSkinItem("skins/grids/g003.png", "g03", "Grid 3");
                addSkinItem("skins/grids/g004.png", "g04", "Grid 4");
                addSkinItem("skins/grids/g005.png", "g05", "Grid 5");
                addSkinItem("skins/grids/g006.png", "g06", "Grid 6");
                break;

            default:
                addSkinItem("skins/default/empty.png", "empty", "Empty");

                addSkinItem("skins/default/mediabox.png", "008", "Mediabox");
                // An owned or promoted Range gets the full theme tile with id 010P. Otherwise it
                // appears as the Lite variant with id 010.
                if ((AppState.purchased.range) || (AppState.promo.range)) {
                    addSkinThemeItem((AppState.purchased.range || AppState.promo.range), "range", "Range", "010P", "com.carwebguru.theme.range");
                } else {
                    addSkinItem("skins/range/range_lite.png", "010", "Range (Lite)");
                }

                addSkinItem("skins/spyder/spyder_lite.png", "013", "Spyder (Lite)");

                addSkinItem("skins/default/commander.png", "002", "Commander");
                addSkinItem("skins/range/music.png", "011", "Range Music");
                addSkinItem("skins/vinyl/vinyl.png", "vinyl", "Vinyl");
                addSkinItem("skins/default/racer2.png", "006", "Racer-2");
                addSkinItem("skins/default/sider.png", "001", "Sider");
                addSkinItem("skins/default/bigwidget.png", "015", "Big Widget");
                addSkinItem("skins/default/templa.png", "007", "Templa");
                addSkinItem("skins/default/mirror.png", "024", "Mirror");
                addSkinItem("skins/default/mirror2.png", "Mirror2", "Mirror2");
                addSkinItem("skins/default/desk.png", "005", "Desk");
                addSkinItem("skins/default/racer1.png", "003", "Racer-1");

                addSkinItem("skins/default/panelix.png", "009", "Panelix");

                addSkinItem("skins/default/stocker.png", "004", "Stocker");

                // The Road Lite tile is added only when the showRoadLite option is set.
                if (AppState.options.showRoadLite) {
                    addSkinItem("skins/road/road_lite.png", "012", "Road (Lite)");
                }

                if (AppConfig.DEBUG) {
                    addSkinItem("skins/debug.png", "dbg-transform", "Transform|debug");
                    addSkinItem("skins/debug.png", "dbg-animation", "Animation|debug");
                    addSkinItem("skins/debug.png", "captain", "X-Music");
                }
                break;
        }

        // The tiles are committed to the adapter only after all adds are done, and then the list
        // is redrawn.
        skinAdapter.setItems();
        listTree.redraw();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Orientation values other than landscape and portrait leave the shared flag unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppState.screen.landscape = true;
        } else
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppState.screen.landscape = false;
        }

        // The list is rebuilt only on a real change. For example, going from portrait to landscape
        // switches the style from (3, 2) to (2, 5) or (2, 3).
        if (AppState.screen.landscape != isLandscape) {
            reloadSkins();
        }

        // Stored after the comparison, so the next change is measured against this orientation.
        isLandscape = AppState.screen.landscape;
    }

    private void openLink(TreeItem sender) {
        // Market-link tiles keep their package name in the payload, and that name is what gets
        // passed to TimeSpan.openLink.
        TimeSpan.openLink(sender.payload.getText(), this);
    }

    private void logDebug(String msg) {
        // Logging runs only in debug builds, under a tag that combines "SAS-" with the class name.
        if (AppConfig.DEBUG) {
            Log.d("SAS-" + this.getClass().getSimpleName(), msg);
        }
    }

    /**
     * Reports the chosen skin id with skin_source 0 to the launching activity and then closes the
     * picker.
     */
    private void returnSkinResult(String skinId, int source) {
        Intent data = new Intent();
        data.putExtra("skin_id", skinId);
        data.putExtra("skin_source", source);

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Builds one selectable tile whose preview comes from the list tree, with an icon glyph used
     * when no bitmap is returned. An exception is printed, and the tile is skipped only if it
     * fails before the item exists. A failure after construction still adds a partly styled item.
     */
    private void addSkinItem(String image, String skinId, String skinName) {
        logDebug("addSkinItem: " + skinId + " / " + skinName);
        TreeItem item = null;
        try {
            Bitmap bitmap = listTree.loadBitmap(image);
            item = new TreeItem(listTree);

            //personalize
            item.setType(3);
            // The item id holds the skin id, which the list listener returns on click.
            item.setId(skinId);
            item.setCaption(skinName);
            item.setAction(17); // return skin
            item.setSizePercent(100);

            if (bitmap != null) {
                item.setImage(bitmap);
            } else {
                item.setIcon("\ue0c4");
            }

            // Font scale is set only here; market-link tiles do not set it.
            item.normal.font.scale.setValue(1);

            // Colour 0 is fully transparent in ARGB, so only the pressed state shows a dark grey
            // background.
            item.normal.background.setColor(0);
            item.active.background.setColor(Color.DKGRAY);

            item.normal.font.setColor(Color.LTGRAY);
            item.active.font.setColor(Color.WHITE);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (item != null) {
            skinAdapter.addItem(item);
        }
    }

    /**
     * Chooses between a selectable tile and a market link. The image name is used as both folder
     * and file name: "curve" gives skins/curve/curve.png or skins/curve/curve_market.png.
     */
    private void addSkinThemeItem(boolean premium, String image, String skinName, String skinId, String packageName) {
        if (premium) {
            addSkinItem("skins/" + image + "/" + image + ".png", skinId, skinName);
        } else {
            addSkinMarketLink("skins/" + image + "/" + image + "_market.png", skinName, packageName);
        }
    }

    /**
     * Binds both tree views, attaches their click listeners, applies the shared tree setup and
     * creates the adapter. buildNavMenu and loadSkinGroup both depend on these fields.
     */
    private void initTrees() {
        navTree = findViewById(R.id.treeNav);
        navTree.setup(false, false, false);

        navTree.listener = new TCWGTree.TreeListener() {
            @Override
            public void onClick(TreeItem sender) {

                int pageNum;
                // 813 is the home button
                if (sender.getAction() != 813) {
                    // Nav actions are negative group numbers, so abs turns -6 into 6. This page
                    // number is only logged, because setNavFocus chooses the group by button id.
                    pageNum = Math.abs(sender.getAction());
                } else {
                    // Home closes the picker, but the focus update below still runs.
                    finish();
                    pageNum = -1;
                }

                // The id "b0" matches none of the group cases, so for home setNavFocus only clears
                // the highlights.
                setNavFocus(sender.getId(), pageNum);
            }

            @Override
            public void onLongClick(TreeItem sender) {

            }
        };

        listTree = findViewById(R.id.treeList);
        listTree.setup(true, false, false);

        listTree.listener = new TCWGTree.TreeListener() {
            @Override
            public void onClick(TreeItem sender) {
                // Tiles with any action other than 16 or 17 do nothing on click.
                switch (sender.getAction()) {
                    case 16 : {openLink(sender);break;}
                    case 17 : {returnSkinResult(sender.getId(), 0); break;}
                }
            }

            @Override
            public void onLongClick(TreeItem sender) {

            }
        };

        // Both trees get the same shared setup after their listeners are attached.
        TreeHelper.setupTree(navTree);
        TreeHelper.setupTree(listTree);

        // The adapter fills listTree and is built with the application context rather than the
        // activity.
        skinAdapter = new SkinListAdapter(getApplicationContext(), listTree, true);
    }

    /**
     * Marks as selected only the button whose id equals type, redraws the group column, and then
     * loads the matching group. An unknown id changes the highlights but leaves the list as it
     * was.
     */
    private void setNavFocus(String type, int pageID) {

        logDebug("setNavFocus: " + type + ", " + String.valueOf(pageID));

        TreeHelper.setNavState(navState(type.equals("gDEF")), navTree.find("gDEF", null));
        TreeHelper.setNavState(navState(type.equals("gPRO")), navTree.find("gPRO", null));
        TreeHelper.setNavState(navState(type.equals("gGRID")), navTree.find("gGRID", null));
        TreeHelper.setNavState(navState(type.equals("gPROMO")), navTree.find("gPROMO", null));

        navTree.redraw();

        // Each button id maps to the same group number that buildNavMenu gave that button as its
        // action.
        switch (type) {
            case "gPROMO": { // promo
                loadSkinGroup(-6);
                break;
            }

            case "gPRO": { // premium
                loadSkinGroup(-5);
                break;
            }

            case "gDEF": { // default
                loadSkinGroup(-1);
                break;
            }

            case "gGRID": {
                loadSkinGroup(-2);
                break;
            }
        }
    }


    /**
     * Builds a tile that opens a link for the package name stored in its payload. It sets no skin
     * id and uses action 16, so clicking it never returns a result.
     */
    private void addSkinMarketLink(String image, String skinName, String packageName) {
        logDebug("addSkinMarketLink: " + packageName + " / " + skinName);
        TreeItem item = null;
        try {
            Bitmap bitmap = listTree.loadBitmap(image);
            item = new TreeItem(listTree);

            //personalize
            item.setType(3);
            item.setCaption(skinName);
            item.payload.setText(packageName);
            item.setAction(16); // open link
            item.setSizePercent(100);

            if (bitmap != null) {
                item.setImage(bitmap);
            } else {
                item.setIcon("\ue0c4");
            }

            item.normal.background.setColor(0);
            item.active.background.setColor(Color.DKGRAY);

            item.normal.font.setColor(Color.LTGRAY);
            item.active.font.setColor(Color.WHITE);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (item != null) {
            skinAdapter.addItem(item);
        }
    }

    /**
     * Returns true when any of the eleven promo flags is set. The promo group checks the same
     * eleven flags, so its button is hidden whenever that group would be empty.
     */
    private boolean hasPromoSkins() {
        boolean result = false;

        if (AppState.promo.curve
                || AppState.promo.cassette
                || AppState.promo.range
                || AppState.promo.gridline
                || AppState.promo.octa
        || AppState.promo.road
        || AppState.promo.spyder
        || AppState.promo.captain) {
            result = true;
        }

        if (AppState.promo.blureMusic
           || AppState.promo.bitMusic
                || AppState.promo.circles3) {
            result = true;
        }

        return result;
    }

    /**
     * Adds the home button and the group buttons to a nav panel, each with its group number as
     * action. It then selects the default group, which loads the first list.
     */
    private void buildNavMenu() {
        navTree.root.normal.background.setColor(Color.DKGRAY);
        TreeItem panel = TreeHelper.createPanel(navTree, navTree.root, "panel-nav", 0, 100, 0, true, 0, false);
        TreeHelper.addNavButton(panel, "b0", "u", AppConfig.getString(getApplicationContext(), R.string.act_home), 813, 5);

        if (hasPromoSkins()) {
            TreeHelper.addNavButton(panel, "gPROMO", "\ue0b1", AppConfig.getString(getApplicationContext(), R.string.txt_promo_code), -6, 6);
        }

        TreeHelper.addNavButton(panel, "gDEF", ",", AppConfig.getString(getApplicationContext(), R.string.txt_default), -1, 6);
        TreeHelper.addNavButton(panel, "gPRO", "\ue00a", AppConfig.getString(getApplicationContext(), R.string.txt_premium), -5, 6);
        TreeHelper.addNavButton(panel, "gGRID", "!", AppConfig.getString(getApplicationContext(), R.string.txt_grids), -2, 6);

        // The default group is loaded here during onCreate, so the list already holds tiles before
        // begin() runs.
        setNavFocus("gDEF", -1);

        // The shadow is skipped in low-quality mode.
        if (!AppState.settings.lowQuality) {
            TreeHelper.addShadow(navTree.root, 1996488704, 70, true, true);
        }


    }

    /**
     * Orientation recorded at creation and after each configuration change, and used as the
     * baseline for detecting a real orientation switch.
     */
    private boolean isLandscape = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, and both trees must exist
        // before buildNavMenu loads the first group.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_choose_skin);

        initTrees();
        buildNavMenu();

        navTree.begin();
        listTree.begin();

        // Takes the current shared orientation as the starting baseline.
        isLandscape = AppState.screen.landscape;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies immersive mode each time the activity returns to the foreground.
        DialogUtils.applyImmersiveMode(this);
    }


}

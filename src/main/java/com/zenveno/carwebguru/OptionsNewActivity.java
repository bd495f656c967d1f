/*
 * Builds and runs a full-screen settings screen on two custom tree views: a navigation strip whose
 * buttons pick pages, and a content tree holding five pages plus pop-up dialogs for theme color,
 * speed unit, temperature unit and number entry. onCreate wires both trees and builds every page
 * once, and a loop timer keeps the trip-counter cells current while the activity is resumed. Taps
 * flow from the content tree's listener into onItemAction or onItemLongClick, which switch on each
 * item's negative action ID, update the shared AppState and AppConfig fields, save the change to
 * SharedPreferences and rewrite the affected cells by ID or by action. Text entry for vehicle
 * title, year, model and promo code uses ordinary Android views on an overlay opened by
 * setFullscreenDialogs and closed by closeFullscreen, with onOkClick as the confirm handler.
 * Changes that only take effect after a restart raise needsRestart, and the back button then
 * relaunches the app through an alarm instead of just finishing.
 */
package com.zenveno.carwebguru;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zenveno.carwebguru.commands.CwgCommands;
import com.zenveno.carwebguru.dialogs.PickerDialog;
import com.zenveno.carwebguru.cwgtree.TCWGTree;
import com.zenveno.carwebguru.cwgtree.TreeItem;
import com.zenveno.carwebguru.speech.TimeFormatter;
import com.zenveno.carwebguru.utils.HashUtils;
import com.zenveno.carwebguru.utils.ModelLoader;
import com.zenveno.carwebguru.utils.DialogUtils;
import com.zenveno.carwebguru.utils.ViewUtils;
import com.zenveno.carwebguru.utils.ImageLoader;
import com.zenveno.carwebguru.utils.TimeSpan;

import java.util.Locale;

/**
 * Settings screen built from two trees: navTree holds the page buttons and contentTree holds the
 * pages and pop-up dialogs. Short clicks on content go to onItemAction and long clicks go to
 * onItemLongClick.
 */
public class OptionsNewActivity extends Activity {
    final private int gridSpan = 3;
    /**
     * Both trees stay null until initTrees looks them up in the layout; every build and refresh
     * method dereferences them, so those calls must come after initTrees.
     */
    private TCWGTree navTree = null;
    private TCWGTree contentTree = null;

    // action IDs

    final private int noAction = -99;
    /**
     * Click action IDs carried by content items; onItemAction and onItemLongClick switch on them.
     * All are negative, so they never equal the 0 to 5 actions of the number-dialog buttons or the
     * 813 action of the back button, and noAction (-99) has no case in either switch, which keeps
     * plain labels and second buttons that a row does not use inert.
     */
    final private int actionToggle = -100;
    final private int actionTheme = -101;
    final private int actionColorPick = -102;
    final private int actionSpeedUnits = -103;
    final private int actionSpeedPick = -104;
    final private int actionLauncher = -105; // set as launcher
    final private int actionTempUnits = -106; // temperature
    final private int actionTempPick = -107; // temperature picker
    final private int actionReserved = -108;

    final private int actionVehicleTitle = -109;
    final private int actionVehicleManuf = -110;
    final private int actionVehicleModel = -111;
    final private int actionVehicleYear = -112;
    final private int actionAutoclose = -113;
    final private int actionSpeedStart = -114;
    final private int actionSpeedStrength = -115;
    final private int actionScreensaver = -116;
    final private int actionDayBrightness = -117;
    final private int actionNightBrightness = -118;
    final private int actionPickLogo = -119;
    final private int actionPromoCode = -120;
    final private int actionTts = -121;
    final private int actionDelayDown = -122;
    final private int actionDelayUp = -123;

    /**
     * Record rows: a short tap only shows a hint and a long tap resets the record, except
     * actionTotalDistance, which opens the number dialog on a short tap and has no long-tap case.
     */
    final private int actionMaxSpeed = -200;
    final private int actionTotalDistance = -201;
    final private int actionBest100 = -202;
    final private int actionBest60 = -203;
    final private int actionBest14 = -204;

    /**
     * Shared by the timer panel container, its title cell and all six counter cells, so a tap
     * anywhere on the panel toggles the counter and a long tap resets it.
     */
    final private int actionCounterToggle = -205;

    // CONTROL KEYS
    final private String speedMaxKey = "speed-max";
    /**
     * Row IDs for the stats and about pages; addFullRow derives the row, label and button IDs from
     * them.
     */
    final private String distTotalKey = "dist-tot";
    final private String best100Key = "best-100";
    final private String best60Key = "best-60";
    final private String best14Key = "bets-14";
    final private String simpleTimerKey = "simple-timer";
    final private String couponKey = "coupon"; // for promo code

    // Main panels
    final private String homeNavKey = "id-home";
    /**
     * Each nav key doubles as the ID of a content page, because buildAllPanels names the pages
     * with them, so refreshNavSelection can show a page by passing the selected nav ID straight to
     * selectPage. homeNavKey has no page; its button carries action 813 and leaves the screen.
     */
    final private String vehicleNavKey = "id-vehicle";
    final private String interfaceNavKey = "id-interface";
    final private String systemNavKey = "id-system";
    final private String statsNavKey = "id-stats";
    final private String aboutNavKey = "id-about";
    /**
     * ID of the nav button whose page is showing; set on every nav tap and to vehicleNavKey by
     * buildNavTree, and compared in selectNavItem to pick the highlighted state.
     */
    private String selectedNavId = "";


    /**
     * colorKey, speedTypeKey and tempTypeKey are used both as row IDs and as dialog IDs:
     * buildAllPanels registers them as dialogs, and the matching rows on the interface and system
     * pages carry the same strings.
     */
    final private String colorKey = "color";
    final private String launcherKey = "set-as-launcher";
    final private String speedTypeKey = "speed-type";
    final private String tempTypeKey = "temperature-type";
    final private String brightnessKey = "brighntess";
    /**
     * updateDelayLabel rewrites the label cell "lbl-" + sDelayKey after each +1 or -1 press.
     */
    final private String sDelayKey = "s-delay";
    /**
     * Dialog holding the numeric keypad; its children are built on the first showNumberDialog call
     * and reused for every later target.
     */
    final private String editNumberKey = "dialog-ed-number";

    // VEHICLE
    private ListView modelList;
    /**
     * The model list view and its adapter are created lazily by the first refreshModelList call
     * and then reused; the adapter's selectedIndex marks the stored model.
     */
    private ModelAdapter modelAdapter;
    /**
     * Heights in tree units: headerHeight for section headers, half of it for spacers, and
     * rowHeight for every option row and toggle.
     */
    float headerHeight = 13.0f;
    float rowHeight = 17.0f;

    /**
     * Set when a change only takes effect after a restart; once true it stays true for this
     * activity instance, and exitOrRestart then relaunches the app instead of finishing.
     */
    private boolean needsRestart = false;

    /**
     * Loops
     */

    private LoopTimer refreshLoop = null;


    /**
     * launcherPending is set once the user is sent to pick a home app, so onResume reloads the
     * launcher info; launcherApp reads the title, description and icon of the stored home package
     * and is replaced on every loadLauncherApp call.
     */
    boolean launcherPending = false;
    PickerDialog launcherApp = null;


    /**
     * promoMode decides what the shared title dialog's OK does: modeOff stores the text as the
     * vehicle title, modeFirst treats it as a promo code.
     */
    final private int modeOff = 0;
    final private int modeFirst = 1;
    private int promoMode = 0;
    /**
     * Keeps the restart toast to one showing per activity instance.
     */
    boolean restartShown = false;

    /**
     * Appended to an entered promo code before it is hashed in applyPromoCode.
     */
    final private String promoSalt = "123-456";

    /**
     * IDs of the number dialog's display and its three labels; showNumberDialog rewrites them when
     * the dialog is reused and onDialogNumberClick rewrites the display after each key.
     */
    final private String numberDisplayKey = "dlg-btn-edit-num";
    final private String hintLabelKey = "dlg-btn-lbl_1";
    final private String minLabelKey = "dlg-btn-lbl_2";
    final private String maxLabelKey = "dlg-btn-lbl_3";

    /**
     * Small integers used as digit tags, button actions and style selectors in the number dialog.
     */
    final private int pinZero = 0;
    final private int pinOne = 1;
    final private int pinTwo = 2;
    final private int pinThree = 3;
    final private int pinFour = 4;
    final private int pinFive = 5;
    final private int pinSix = 6;

    // BUTTON STYLES
    final private int btnStyleA = pinOne;
    final private int btnStyleB = btnStyleA;


    /**
     * Style selectors for styleButton: A for digit keys, C for Delete and Clear, D for Cancel, E
     * for OK and G for the dialog's text labels. Any other value, such as pinZero on the blank
     * keys, only gets the shared margins and group.
     */
    final private int btnStyleC = pinTwo;
    final private int btnStyleD = pinThree;
    final private int btnStyleE = pinFour;
    final private int btnStyleF = pinFive;

    final private int btnStyleG = pinSix; // label




    // edit number
    private int editTarget = pinZero;
    /**
     * Number-dialog state kept between showNumberDialog and the OK or Cancel key: the action to
     * apply, the value being typed, the value to restore on Cancel, the hint, the allowed range,
     * and whether the next digit replaces the value instead of appending to it.
     */
    private int editValue = pinZero;
    private int editOriginal = pinZero;
    private String editHint = "Enter number";
    private int editMin = pinZero;
    private int editMax = 100;
    private boolean editFirstDigit = true;

    private void setAsLauncher() {
        // Set before either branch so onResume refreshes the launcher button once the user comes
        // back, whichever screen was opened.
        launcherPending = true;

        final int sdk = Build.VERSION.SDK_INT;

        try {
            // From API 21 the system home settings screen is opened directly and the method
            // returns.
            if (sdk >= 21) { // Android 5+, Lollipop
                Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
                startActivity(intent);
                return;
            } else { // Android 4.x

                // Older versions: FakeLauncherActivity is enabled just long enough to launch a
                // HOME intent, then put back to its manifest default; DONT_KILL_APP keeps this
                // process alive across both state changes.
                final PackageManager packages = getPackageManager();
                final ComponentName cN = new ComponentName(this, FakeLauncherActivity.class);

                packages.setComponentEnabledSetting(cN,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                Intent selector = new Intent(Intent.ACTION_MAIN);
                selector.addCategory(Intent.CATEGORY_HOME);
                selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(selector);

                packages.setComponentEnabledSetting(cN,
                        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);


            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Adds a grid to the given content page whose height grows by 16 units per row, so the
     * four-row vehicle grid is 95 by 64.
     */
    private TreeItem createGridItem(int pageIndex, int rows, int cols) {
        TreeItem g = contentTree.pages.get(pageIndex).addGrid("grid", 2, rows, cols);
        g.normal.setSize(95.0f, 16.0f * rows);
        return g;
    }

    /**
     * The row is passive, so it does not react as a button on its own. The given ID is what
     * refreshTimerPanel later writes to. icon, when not empty, is set on the row and left-aligns
     * the text.
     */
    private TreeItem addCounterRow(TreeItem g, String gId, String gValue, String descr, String icon) {
        // The action is replaced with actionCounterToggle, so this cell maps to the same short-
        // and long-tap cases as the whole timer panel.
        TreeItem item = g.addChild(gId, gValue, 3, 0);
        item.setAction(actionCounterToggle);
        item.setPassive(true);
        item.setDescription(descr);
        // Only a cell with an icon is left-aligned; the timer panel passes an empty icon for all
        // six cells, so they keep the default alignment.
        if (!icon.isEmpty()) {
            item.getTextLayout().setAlign(0);
            item.setIcon(icon);
        }
        return item;
    }

    /**
     * Builds a label cell "l-"+gId and a value cell "b-"+gId. refreshCarInfo updates "b-title",
     * "b-manuf", "b-model" and "b-year" by these IDs. valueText is the shown value, action
     * is the click action, and state is stored as the item state.
     */
    private TreeItem addDualRow(TreeItem g, String gId, String labelValue, String labelDescr, String valueText, int action, int state) {
        // label block
        TreeItem leftBlock = g.addChild("l-" + gId, labelValue, 3, 0);
        // The label cell is styled the same in its normal and active states, so pressing it gives
        // no visible change.
        leftBlock.setTextScale(4.0f);
        leftBlock.setDescription(labelDescr);

        // Def font
        leftBlock.normal.font.setTypeface(AppConfig.font);
        leftBlock.normal.font.setColor(Color.WHITE);
        leftBlock.normal.font.size.setValue(40.0f);
        leftBlock.normal.setAlign(1);


        leftBlock.active.font.setTypeface(AppConfig.font);
        leftBlock.active.font.setColor(Color.WHITE);
        leftBlock.active.font.size.setValue(40.0f);
        leftBlock.active.setAlign(1);


        // The value cell is the one that carries the tap action, so the right half of a vehicle
        // row opens its editor; it gets the toggle look without the header or disabled variant,
        // then a larger font.
        TreeItem rightHalf = g.addChild("b-" + gId, valueText, 0, action);

        // common
        rightHalf.setState(state);
        styleToggleItem(rightHalf, false, false);
        rightHalf.normal.font.size.setValue(45.0f);
        rightHalf.active.font.size.setValue(45.0f);
        rightHalf.normal.font.setTypeface(AppConfig.font);
        rightHalf.active.font.setTypeface(AppConfig.font);

        return rightHalf;
    }


    private String getStringRes(int resId) {
        return AppConfig.getString(getApplicationContext(), resId);
    }


    /**
     * Formats a byte count as readable text
     */
    public static String formatBytes(long bytes, boolean si) {
        // SI mode uses 1000-based units with one-letter prefixes; otherwise 1024-based units get
        // an "i" suffix, as in KiB.
        int unit = si ? 1000 : 1024;
        // Values under one unit print as whole bytes, which also covers zero and keeps exp at
        // least 1, so charAt(exp - 1) below stays in range.
        if (bytes < unit) return bytes + " B";
        // exp is how many whole times the unit fits, found with logarithms: 3,500,000,000 bytes in
        // SI gives a log ratio of about 3.54, exp 3, prefix "G" and "3.5 GB"; 1536 bytes in binary
        // gives exp 1, prefix "Ki" and "1.5 KiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // String.format uses the default locale, so the decimal separator follows the device
        // language.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * A non-empty warning replaces the description entirely, prefixed with "Warning: "; a null or
     * empty one leaves def, which callers pass as the normal description or an empty string.
     */
    private String warningOrDefault(String src, String def) {
        String out = def;
        if (!isEmptyString(src)) out = "Warning: " + src;
        return out;
    }


    /**
     * Start timer loop
     */
    private void startLoop() {
        logDebug("initLoop()");
        // The null check makes a second call do nothing, so only one loop exists; onPause and
        // onResume stop and restart this same instance.
        if (refreshLoop == null) {
            refreshLoop = new LoopTimer();
            refreshLoop.tickListener = new LoopTimer.OnTickListener() {
                @Override
                public void onTickLocation(int ticks) {
                    // Only the location tick refreshes the screen, rewriting the counter cells and
                    // panel background from AppState.counter; the database and idle ticks do
                    // nothing here.
                    refreshTimerPanel(); // refresh

                    contentTree.redraw();

                }

                @Override
                public void onTickDb(int ticks) {

                }

                @Override
                public void onTickIdle(int ticks) {

                }
            };
            refreshLoop.start();
        }
    }

    /**
     * Apply settings change when editing number
     */
    private void applySettingChange(int target, int value) {
        String itemValue = null, prefId = null;

        // Each case either finishes its own update and returns, or fills itemValue and prefId and
        // breaks so the shared code below writes the row and stores the int; an unknown target
        // returns with no change.
        switch (target) {

            case actionTotalDistance:
                // The dialog works in whole kilometres, so the value goes to CwgCommands.setValue
                // with code 103 and is shown after multiplying by 1000, e.g. 1234 is formatted as
                // 1,234,000; nothing is written to preferences here.
                CwgCommands.setValue(getApplicationContext(), 103, value);
                contentTree.setValueByAction(actionTotalDistance, Formatter.formatDistance(value * 1000, true));
                return;

            case actionAutoclose:
                AppState.settings.autocloseTime = value;
                // Only the autoclose row shows a unit suffix, e.g. 60 becomes "60 Sec"; the other
                // rows show the bare number.
                itemValue = String.valueOf(value) + " Sec";
                prefId = "autoclose-time";
                break;

            case actionSpeedStart:
                // The dialog edits km/h but the setting is kept in metres per second: 90 typed
                // becomes 90 / 3.6 = 25.0, saved as a float, and onItemAction and the system page
                // multiply by 3.6 and round to show 90 again.
                contentTree.setValueByAction(actionSpeedStart, String.valueOf(value));
                AppState.settings.speedVolumeStart = value / 3.6f;
                prefId = "v-b-s-start2";
                saveFloatPref(prefId, AppState.settings.speedVolumeStart);
                return;

            case actionSpeedStrength:
                AppState.settings.speedVolumeAddon = value;
                itemValue = String.valueOf(value);
                prefId = "v-b-s-addon2";
                break;

            case actionScreensaver:
                AppState.settings.screensaverTime = value;
                itemValue = String.valueOf(value);
                prefId = "screensaver-time";
                break;

            case actionNightBrightness:
                AppState.settings.brightnessNight = value;
                itemValue = String.valueOf(value);
                prefId = "brightness-night";
                break;

            case actionDayBrightness:
                AppState.settings.brightnessDay = value;
                itemValue = String.valueOf(value);
                prefId = "brightness-day";
                break;

            default:
                return;
        }

        // setValueByAction finds the row button by the target action, the same action that button
        // was created with, so each target updates its own row.
        contentTree.setValueByAction(target, itemValue);

        if (!isEmptyString(prefId)) {
            saveIntPref(prefId, value);
        }
    }

    private void showNumberDialog(int target, String hint, int value, int min, int max) {
        // store params
        editTarget = target;
        editValue = value;
        editOriginal = value;
        editHint = hint;
        editMin = min;
        editMax = max;
        editFirstDigit = true;
        // The starting value is pulled into range before it is shown, e.g. a stored screensaver
        // time of 5 with range 15 to 1800 opens as 15; editFirstDigit makes the first key replace
        // that value instead of appending to it.
        clampEditNumber(true, true);

        // build or refresh dialog
        TreeItem dlgItem = contentTree.dialogs.find(editNumberKey);

        // The skip-init property marks the dialog as built, so its children are added only once;
        // later calls take the else branch and only rewrite the texts, since the same children
        // serve every target.
        if (!dlgItem.properties.getBool("skip-init")) {
            dlgItem.properties.put("skip-init", true);

            // This item is the number display. Its ID numberDisplayKey is what onDialogNumberClick
            // rewrites after each key press.
            TreeItem dlgPrev = dlgItem.addChild(numberDisplayKey, String.valueOf(editValue), 3, pinZero);
            dlgPrev.normal.layout.setGravity(1);
            dlgPrev.normal.font.setColor(Color.WHITE);
            dlgPrev.box.setMargins(1, 0, 1, 0);
            dlgPrev.normal.background.setColor(Color.DKGRAY);
            dlgPrev.normal.setSize(95, 20);
            dlgPrev.normal.setPosition(3, 3);
            dlgPrev.normal.font.size.setValue(80.0f);
            dlgPrev.normal.setAlign(1);
            dlgPrev.setPassive(true);

            // label
            TreeItem dlgLbl = dlgItem.addLabel(hintLabelKey, 1, editHint, pinZero);
            dlgLbl.normal.setPosition(4, 4);
            dlgLbl.normal.setSize(60, 10);
            // Labels get style G and with it group 1, so a tap on them also reaches
            // onDialogNumberClick, where their action 0 matches no case.
            styleButton(dlgLbl, btnStyleG, pinZero, "");

            TreeItem dlgLblMin = dlgItem.addLabel(minLabelKey, 1, "Min: " + String.valueOf(editMin), pinZero);
            dlgLblMin.normal.setPosition(4, 12);
            dlgLblMin.normal.setSize(40, 6);
            styleButton(dlgLblMin, btnStyleG, pinZero, "");

            TreeItem dlgLblMax = dlgItem.addLabel(maxLabelKey, 1, "Max: " + String.valueOf(editMax), pinZero);
            dlgLblMax.normal.setPosition(4, 16);
            dlgLblMax.normal.setSize(40, 6);
            styleButton(dlgLblMax, btnStyleG, pinZero, "");

            // Numeric keyboard
            TreeItem dlgKeys = dlgItem.addGrid("gk", 1, 4, 3);
            dlgKeys.normal.setSize(65, 72);
            dlgKeys.normal.setPosition(3, 25);
            dlgKeys.getGridStyle().cell.setMargins(1, 1, 1, 1);

            // Digit keys fill the 4-by-3 grid row by row; style A stores the digit as the tag and
            // sets action 1, which onDialogNumberClick treats as a digit press.
            styleButton(dlgKeys.addChild("", "1", 3, pinZero), btnStyleA, pinOne, "");
            styleButton(dlgKeys.addChild("", "2", 3, pinZero), btnStyleA, pinTwo, "");
            styleButton(dlgKeys.addChild("", "3", 3, pinZero), btnStyleA, pinThree, "");

            styleButton(dlgKeys.addChild("", "4", 3, pinZero), btnStyleA, pinFour, "");
            styleButton(dlgKeys.addChild("", "5", 3, pinZero), btnStyleA, pinFive, "");
            styleButton(dlgKeys.addChild("", "6", 3, pinZero), btnStyleA, pinSix, "");

            styleButton(dlgKeys.addChild("", "7", 3, pinZero), btnStyleA, 7, "");
            styleButton(dlgKeys.addChild("", "8", 3, pinZero), btnStyleA, 8, "");
            styleButton(dlgKeys.addChild("", "9", 3, pinZero), btnStyleA, 9, "");

            // The two cells beside 0 in the bottom row are blank fillers; with style pinZero they
            // keep action 0 and do nothing when pressed.
            styleButton(dlgKeys.addChild("", "", 3, pinZero), pinZero, pinZero, "");
            styleButton(dlgKeys.addChild("", "0", 3, pinZero), btnStyleA, pinZero, "");
            styleButton(dlgKeys.addChild("", " ", 3, pinZero), pinZero, pinZero, "");


            // add right button panel
            TreeItem btnPanel = dlgItem.addPanel("", 1, true);
            btnPanel.normal.setSize(27.0f, 72.0f);
            btnPanel.normal.setPosition(69.0f, 25.0f);
            btnPanel.getPanelStyle().margins.set(1, 1, 1, 1);

            // The side buttons get actions 2 to 5 when added (Delete, Clear, Cancel, OK), matching
            // the cases in onDialogNumberClick; styleButton only colors them and puts them in
            // group 1.
            styleButton(btnPanel.addChild("", "Delete", 3, pinTwo), btnStyleC, pinZero, "");
            styleButton(btnPanel.addChild("", "Clear", 3, pinThree), btnStyleC, pinZero, "");
            styleButton(btnPanel.addChild("", "Cancel", 3, pinFour), btnStyleD, pinZero, "");
            styleButton(btnPanel.addChild("", "OK", 3, pinFive), btnStyleE, pinZero, "");

            // The dialog is shown after its children exist, so the first opening already has the
            // keypad.
            contentTree.showDialog(editNumberKey, true);



        } else {
            // just refresh
            contentTree.showDialog(editNumberKey, true);
            // The display and labels were built with the first caller's values, so they are
            // rewritten here for the current target.
            contentTree.setText(numberDisplayKey, String.valueOf(editValue));
            // update labels
            contentTree.setText(hintLabelKey, editHint);
            contentTree.setText(minLabelKey, "Min: " + String.valueOf(editMin));
            contentTree.setText(maxLabelKey, "Max: " + String.valueOf(editMax));
        }
    }

    private void onItemLongClick(TreeItem item) {
        String itemId = item.getId();
        // Two independent switches run: the first matches by item ID and opens a system settings
        // screen, the second matches by action; an item can match one, both or neither.
        switch (itemId) {
            case "screensaver-use":
                startExternalActivity(Settings.ACTION_DISPLAY_SETTINGS);
                break;

            case "anim-theme":
                // Opening developer settings from the animation row also marks the app for
                // restart, so leaving the screen afterwards relaunches it.
                needsRestart = true;
                startExternalActivity(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                break;
        }

        String msg = "";
        int itemAction = item.getAction();
        switch (itemAction) {
            case actionTts:
                try {
                    Intent intent = new Intent();
                    if (intent != null) {
                        // The TTS settings screen is opened by its action string; if starting it
                        // throws, the exception is caught and a toast explains the failure.
                        intent.setAction("com.android.settings.TTS_SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                    msg = "Can not open TTS settings";
                }
                break;

            case actionMaxSpeed:
                // Each reset clears the stored record through CwgCommands with its own code, 104
                // to 107, zeroes the in-memory copy and then rewrites the four record cells.
                CwgCommands.setValue(getApplicationContext(), 104, 0.0f);
                AppState.records.bestSpeed = 0.0f;

                refreshStatsRows();
                msg = "Reset";
                // In debug mode the same long tap also flips the fake-speed flag, and the toast
                // reports the new state instead of "Reset".
                if (AppConfig.debug) {
                    AppConfig.fakeSpeed = !AppConfig.fakeSpeed; // for debug
                    msg = "Demo Speed mode: " + AppConfig.fakeSpeed;
                }
                break;

            case actionBest100:
                CwgCommands.setValue(getApplicationContext(), 105, 0.0f);
                AppState.records.best100 = 0.0f;

                refreshStatsRows();
                msg = "Reset";
                break;

            case actionBest60:
                CwgCommands.setValue(getApplicationContext(), 106, 0.0f);
                AppState.records.best60 = 0.0f;

                refreshStatsRows();
                msg = "Reset";
                break;

            case actionBest14:
                CwgCommands.setValue(getApplicationContext(), 107, 0.0f);
                AppState.records.best14 = 0.0f;

                refreshStatsRows();
                msg = "Reset";
                break;

            case actionCounterToggle:
                // Returns early because the counter reset shows its own toast; other cases reach
                // the shared toast below, which is skipped while msg is still empty.
                showToast("Reset Manual Counter");
                CwgCommands.send(getApplicationContext(), 9);
                refreshTimerPanel();
                return;
        }

        if (!msg.isEmpty()) {
            showToast(msg);
        }
    }

    private void onItemAction(TreeItem item, int itemAction) {
        logDebug("onClickAction: " + item.getId() + ", act: " + itemAction);

        // Number-dialog keys, labels and buttons are in group 1 and go to the keypad handler;
        // their actions are 0 to 5, which match none of the negative cases below, so the switch
        // adds nothing for them.
        if (item.getGroup() == 1) {
            onDialogNumberClick(item);
        }

        switch (itemAction) {
            case actionCounterToggle:
                showToast("Toogle Manual Counter");
                // The counter is toggled through the command and the panel is redrawn at once from
                // AppState.counter.
                CwgCommands.send(getApplicationContext(), 8);
                refreshTimerPanel();
                break;

            case actionBest14:
            case actionBest60:
            case actionBest100:
            case actionMaxSpeed:
                showToast("Long click for reset");
                break;

            case actionTotalDistance:
                // The stored distance is divided by 1000 for the dialog, which accepts 0 to
                // 999999; applySettingChange multiplies the result back by 1000.
                showNumberDialog(actionTotalDistance, "Total distance (KM)",
                        Math.round(AppState.nav.totalDistance / 1000L), 0, 999999);
                break;

            case actionDelayUp:
                // Steps of 1 clamped to 1 to 30 seconds: +1 at 30 stays 30 and -1 at 1 stays 1;
                // the label is rewritten and the value saved on every press, even when it did not
                // change.
                AppState.settings.serviceDelay += 1;
                if (AppState.settings.serviceDelay > 30) AppState.settings.serviceDelay = 30;
                updateDelayLabel();
                contentTree.redraw();
                saveIntPref("start-srv-delay", AppState.settings.serviceDelay);
                break;

            case actionDelayDown:
                AppState.settings.serviceDelay -= 1;
                if (AppState.settings.serviceDelay < 1) AppState.settings.serviceDelay = 1;
                updateDelayLabel();
                contentTree.redraw();
                saveIntPref("start-srv-delay", AppState.settings.serviceDelay);
                break;

            case actionTts: {
                // test TTS
                TimeFormatter formatter = new TimeFormatter();
                // A short tap tests speech: the current hour, minute, second, day and month are
                // turned into text and sent to CwgCommands.speak.
                TimeSpan tm = new TimeSpan(this, true);
                String timeStr = formatter.timeText(tm.getHour(), tm.getMinute(), tm.getSecond());
                String dateStr = formatter.dateText(tm.getDay(), tm.getMonth());
                CwgCommands.speak(this, timeStr + " " + dateStr);
                break;
            }

            case actionPromoCode:
                // Promo entry reuses the vehicle title overlay with an empty box; promoMode tells
                // onOkClick to treat the typed text as a code.
                promoMode = modeFirst;
                setEditTitle("", getStringRes(R.string.txt_promo_code));
                setFullscreenDialogs(true, false, false, false);
                break;

            case actionPickLogo: {
                // Logo and manufacturer both open ChooseLogoActivity, told apart by logoMode and
                // by request codes 104 and 105, which onActivityResult handles.
                AppState.logoPicker.logoMode = true;
                Intent intent = new Intent(this, ChooseLogoActivity.class);
                startActivityForResult(intent, 104);
                break;
            }

            // Each number dialog has its own range: night brightness 0 to 100, day 100 to 255,
            // screensaver 15 to 1800 s, strength 5 to 50, speed start 30 to 120 km/h and autoclose
            // 20 to 600 s; a value below the minimum is raised only on OK.
            case actionNightBrightness:
                showNumberDialog(actionNightBrightness, "Night brightness value",
                        AppState.settings.brightnessNight, 0, 100);
                break;

            case actionDayBrightness:
                showNumberDialog(actionDayBrightness, "Day brightness value",
                        AppState.settings.brightnessDay, 100, 255);
                break;

            case actionScreensaver:
                showNumberDialog(actionScreensaver, "Screensaver time (Sec)",
                        AppState.settings.screensaverTime, 15, 1800);
                break;

            case actionSpeedStrength:
                showNumberDialog(actionSpeedStrength, getStringRes(R.string.speed_volume_strength),
                        AppState.settings.speedVolumeAddon, 5, 50);
                break;

            case actionSpeedStart:
                showNumberDialog(actionSpeedStart, "Speed start",
                        Math.round(AppState.settings.speedVolumeStart * 3.6f), 30, 120);
                break;

            case actionAutoclose:
                showNumberDialog(actionAutoclose, "Autoclose time (Sec)",
                        AppState.settings.autocloseTime, 20, 600);
                break;

            case actionVehicleYear:
                // Year and model use the Android overlay dialogs instead of the tree, and each
                // call shows only the matching one.
                setFullscreenDialogs(false, true, false, false);
                break;

            case actionVehicleModel:
                setFullscreenDialogs(false, false, false, true);
                break;

            case actionVehicleManuf: {
                AppState.logoPicker.logoMode = false;
                Intent intent = new Intent(this, ChooseLogoActivity.class);
                startActivityForResult(intent, 105);
                break;
            }

            case actionVehicleTitle:
                // The title edit sets promoMode back to modeOff so OK stores the text as the
                // vehicle title; the box is pre-filled with the current title.
                promoMode = modeOff;
                setEditTitle(AppState.vehicle.title, getStringRes(R.string.act_vehicle_title));
                setFullscreenDialogs(true, false, false, false);
                break;

            case actionTempPick:
                // The tag is the unit index set in buildTempPanel or buildSpeedPanel; after the
                // dialog closes, refreshUnitValues rewrites both unit rows and saves both units.
                AppConfig.tempUnit = item.getTag();
                contentTree.closeDialogs(2, true);
                refreshUnitValues(true);
                break;

            case actionTempUnits:
                buildTempPanel();
                break;

            case actionLauncher:
                setAsLauncher();
                break;

            case actionSpeedPick:
                AppConfig.speedUnit = item.getTag();
                contentTree.closeDialogs(2, true);
                refreshUnitValues(true);
                break;

            case actionSpeedUnits:
                buildSpeedPanel();
                break;

            case actionColorPick:
                // The tag indexes AppConfig.themeColors, set per cell by buildColorPanel; the
                // chosen color is saved as an int and marks the app for restart.
                AppState.settings.themeColor = AppConfig.themeColors[item.getTag()];
                contentTree.closeDialogs(1, true);
                refreshColorPreview(true);
                saveIntPref("color-theme", AppState.settings.themeColor);

                needsRestart = true;
                break;

            case actionTheme:
                buildColorPanel();
                break;

            // Every toggle is created with actionToggle, so all toggle clicks land in
            // onBoolSettingChanged.
            case actionToggle:
                onBoolSettingChanged(item);
                break;
        }
    }

    /**
     * Style a button of the number dialog
     */
    private void styleButton(TreeItem item, int style, int value, String text) {
        // Every button passes through the shared tail below, which adds the pressed-offset margins
        // and puts the item in group 1; that group is what routes its taps to onDialogNumberClick.
        switch (style) {
            case btnStyleA:
                // digit key
                item.normal.background.setColor(-11905702);
                item.active.background.setColor(-13551557);
                // Only digit keys get a tag and action here; the side buttons already got their
                // actions when added.
                item.setTag(value);
                item.setAction(1);
                break;

            case btnStyleC:
                item.normal.background.setColor(-13550526);
                item.active.background.setColor(-14999260);
                break;

            case btnStyleD:
                item.normal.background.setColor(-4836300);
                item.active.background.setColor(-7001815);
                break;

            case btnStyleE:
                item.normal.background.setColor(-10974109);
                item.active.background.setColor(-12490679);
                break;

            case btnStyleG:
                item.normal.font.size.setValue(80.0f);
                item.normal.font.setColor(Color.LTGRAY);
                item.normal.setAlign(0);
                break;
        }

        item.normal.margins.set(1.0f, 1.0f, 1.0f, 1.0f);
        item.active.margins.set(1.5f, 1.5f, 0.5f, 0.5f);
        item.setGroup(1);
    }

    /**
     * The header height comes from headerHeight, 13 units. Its text is the title with a trailing
     * colon.
     */
    private void addHeader(TreeItem listItem, String title) {
        TreeItem header = listItem.addLabel("list-header", 1, title + ":", 0);
        header.normal.background.setColor(Color.DKGRAY);
        header.normal.margins.set(0.0f, 0.5f, 0.0f, 2.0f);
        header.normal.leftLine.setWidth(2.0f);
        header.normal.layout.height.setValue(headerHeight);
        header.normal.font.size.setValue(70.0f);
        header.normal.font.setColor(Color.WHITE);
        header.normal.setAlign(0);
        // Header text is kept to one line.
        header.normal.setLines(1);
    }

    private void addLabelRow(TreeItem listItem, String title, String descr) {
        // A row with no buttons and no toggle: the label takes the full width with the info icon,
        // and noAction keeps both button actions inert.
        addFullRow(listItem, "", title, descr, 0, "", "", "", "", false, false, "\ue007", noAction, noAction);
    }

    private void addFullRow(TreeItem listItem, String id, String title, String descr, int buttons,
            String btn1Text, String btn1Descr, String btn2Text, String btn2Descr, boolean isToggle,
            boolean checked, String icon, int action1, int action2) {
        // IDs built here: "row-" + id for the row, id itself for a toggle or "lbl-" + id for a
        // plain label, and "b1-" + id and "b2-" + id for the buttons; updateDelayLabel and
        // prepareLauncherButton find their cells by these patterns.
        TreeItem row = listItem.addRow("row-" + id, 1);
        row.normal.layout.height.setValue(rowHeight);
        row.box.setPadding(1.0f, 0.0f, 1.0f, 1.0f);

        if (isToggle) {
            // A toggle uses the bare id, which onBoolSettingChanged also uses as the preference
            // key and to choose the AppState field.
            TreeItem toggle = row.addToggle(id, title, descr, checked, actionToggle, 0);
            toggle.normal.layout.setGravity(3);
            toggle.normal.layout.height.setValue(rowHeight);
            toggle.normal.layout.width.setValue(59.0f);
            toggle.normal.font.setColor(Color.WHITE);
            toggle.normal.margins.set(0.0f, 0.0f, 0.3f, 0.3f);
            toggle.active.margins.set(0.3f, 0.3f, 0.0f, 0.0f);
        } else {
            TreeItem label = row.addChild("lbl-" + id, title, 0, noAction);
            label.setDescription(descr);
            label.normal.layout.setGravity(3);
            label.normal.layout.height.setValue(rowHeight);
            label.normal.setAlign(0);
            label.active.setAlign(0);
            // The label leaves 41 units for buttons when there are any and fills the row
            // otherwise.
            if (buttons > 0) {
                label.normal.layout.width.setValue(59.0f);
            } else {
                label.normal.layout.width.setValue(100.0f);
            }
            label.normal.font.setColor(Color.WHITE);
            label.setIcon(icon);
            label.setPassive(true);
            label.box.setPadding(0.0f, 0.0f, 0.3f, 0.3f);
        }

        // button width depends on the number of buttons
        float btnWidth = 20.0f;
        // Widths fill the 41 units right of the label: one button is 41 wide at x 59, two buttons
        // are 20.5 wide at x 59 and 79.5, both ending at 100.
        if (buttons == 1) {
            btnWidth = 41.0f;
        } else if (buttons == 2) {
            btnWidth = 20.5f;
        }

        if (buttons > 0) {
            TreeItem btn1 = row.addChild("b1-" + id, btn1Text, 3, action1);
            btn1.setDescription(btn1Descr);
            btn1.normal.layout.setGravity(1);
            btn1.normal.setSize(btnWidth, 100.0f);
            btn1.normal.setPosition(59.0f, 0.0f);
            styleRowButton(btn1);

            if (buttons == 2) {
                TreeItem btn2 = row.addChild("b2-" + id, btn2Text, 3, action2);
                btn2.setDescription(btn2Descr);
                btn2.normal.layout.setGravity(1);
                btn2.normal.setSize(btnWidth, 100.0f);
                btn2.normal.setPosition(79.5f, 0.0f);
                styleRowButton(btn2);
            }
        }
    }

    private void addInfoRow(TreeItem listItem, String id, String title, String descr, String info,
            String infoDescr, int titleWidth) {
        // The title takes titleWidth percent and the info cell the rest, e.g. 40 and 60; both
        // cells are set passive and carry action 0.
        TreeItem row = listItem.addRow("row-" + id, 1);
        row.normal.layout.height.setValue(rowHeight);
        row.box.setPadding(1.0f, 0.0f, 1.0f, 1.0f);

        TreeItem label = row.addChild("lbl-" + id, title, 3, 0);
        label.setDescription(descr);
        label.normal.layout.setGravity(3);
        label.normal.setAlign(1);
        label.active.setAlign(1);
        label.normal.layout.width.setValue(titleWidth);
        label.setPassive(true);

        TreeItem infoItem = row.addChild("info-" + id, info, 3, 0);
        infoItem.setDescription(infoDescr);
        infoItem.normal.layout.setGravity(5);
        infoItem.normal.setAlign(2);
        infoItem.normal.layout.width.setValue(100 - titleWidth);
        infoItem.normal.background.setColor(Color.BLACK);
        infoItem.active.background.setColor(Color.BLACK);
        infoItem.box.setSpacing(4.0f);
        infoItem.box.setPadding(1.0f, 1.0f, 1.0f, 1.0f);
        infoItem.setPassive(true);
    }

    private void addToggleRow(TreeItem g, String gId, String gTitle, String gDescription, boolean isChecked) {
        // Every toggle uses actionToggle, and gId is both its tree ID and the preference key
        // onBoolSettingChanged saves under.
        TreeItem itemToggle = g.addToggle(gId, gTitle, gDescription, isChecked, actionToggle, 0);
        itemToggle.normal.layout.height.setValue(rowHeight);
        itemToggle.normal.font.setColor(Color.WHITE);
        itemToggle.normal.margins.set(0.0f, 0.0f, 0.3f, 0.3f);
        itemToggle.active.margins.set(0.3f, 0.3f, 0.0f, 0.0f);

        itemToggle.normal.leftLine.setWidth(1.0f); // left line
        itemToggle.active.leftLine.setWidth(1.0f);
    }

    /**
     * Style toggle button
     */
    private void styleToggleItem(TreeItem item, boolean isHeader, boolean isDisabled) {
        // Header items use a lighter off color with a white border; the default pair is for
        // selectable items such as unit choices and the vehicle value cells.
        int colorOff = -14671840;
        int colorOn = -8947849;
        if (isHeader) {
            colorOff = -9408400;
            colorOn = Color.WHITE;
        }

        // normal
        item.normal.font.setColor(Color.WHITE);
        item.normal.font.setTypeface(AppConfig.font);
        item.normal.leftLine.setWidth(3);
        item.normal.margins.set(1, 1, 1, 1);

        // checked
        item.active.font.setColor(Color.WHITE);
        item.active.font.setTypeface(AppConfig.font);
        item.active.leftLine.setWidth(3);

        // A disabled item gets gray text, no background or border change, and equal margins in
        // both states, so it shows no pressed offset.
        if (isDisabled) {
            // disabled
            item.active.margins.set(1, 1, 1, 1);
            item.normal.font.setColor(Color.GRAY);
        } else {
            item.active.margins.set(1.3f, 1.3f, 0.7f, 0.7f);
            item.normal.background.setColor(colorOff);
            item.normal.border.setWidth(1.0f);
            item.normal.border.setColor(colorOn);
            item.active.background.setColor(Color.BLACK);
            item.active.border.setWidth(1.0f);
            item.active.border.setColor(colorOn);
        }

        item.normal.corners.setRadius(8.0f);
        item.active.corners.setRadius(8.0f);

    }

    private void saveFloatPref(String key, float value) {
        logDebug("optionsSaveFloat: " + key + " = " + value);
        // commit writes synchronously; a failure is only printed, and the caller has already
        // changed the in-memory setting.
        try {
            SharedPreferences sPref = getSharedPreferences(AppConfig.PREFS_NAME, MODE_PRIVATE);

            SharedPreferences.Editor ed = sPref.edit();
            ed.putFloat(key, value);
            ed.commit();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }


    private void saveIntPref(String key, int value) {
        logDebug("optionsSaveInt: " + key + " = " + value);
        try {
            SharedPreferences sPref = getSharedPreferences(AppConfig.PREFS_NAME, MODE_PRIVATE);

            SharedPreferences.Editor ed = sPref.edit();
            ed.putInt(key, value);
            ed.commit();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    private void saveBoolPref(String key, boolean value) {
        logDebug("optionsSaveBool: " + key + " = " + value);
        try {
            SharedPreferences sPref = getSharedPreferences(AppConfig.PREFS_NAME, MODE_PRIVATE);

            SharedPreferences.Editor ed = sPref.edit();
            ed.putBoolean(key, value);
            ed.commit();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    private void refreshColorPreview(boolean applyToTree) {
        // The theme row's button is found by its action; its normal state is filled with the theme
        // color and its pressed state inverts it, so the button previews the current choice.
        TreeItem themePreview = contentTree.findByAction(actionTheme, contentTree.root);
        if (themePreview != null) {
            themePreview.normal.background.setColor(AppState.settings.themeColor);
            themePreview.normal.font.setColor(Color.BLACK);
            themePreview.normal.border.setColor(Color.BLACK);

            themePreview.active.background.setColor(Color.BLACK);
            themePreview.active.font.setColor(AppState.settings.themeColor);
            themePreview.active.border.setColor(AppState.settings.themeColor);
        }

        // Callers pass false while the tree is still being built and true after a change on
        // screen.
        if (applyToTree) {
            contentTree.redraw();
        }
    }

    /**
     * Min and max are applied separately because only the maximum is enforced while typing; the
     * minimum waits for OK, since intermediate values such as 2 on the way to 20 would otherwise
     * be pushed up to the minimum.
     */
    private void clampEditNumber(boolean applyMin, boolean applyMax) {
        if (applyMin && editValue < editMin) {
            editValue = editMin;
        }

        if (applyMax && editValue > editMax) {
            editValue = editMax;
        }
    }

    private void refreshCarInfo(boolean applyToTree, boolean useLogo, boolean needRefresh) {
        // The IDs are the value cells built by addDualRow; the year shows as a plain number, so an
        // unset year shows 0.
        if (applyToTree) {
            contentTree.updateText("b-title", AppState.vehicle.title, null);
            contentTree.updateText("b-manuf", AppState.vehicle.manufTitle, null);
            contentTree.updateText("b-model", AppState.vehicle.modelTitle, null);
            contentTree.updateText("b-year", String.valueOf(AppState.vehicle.year), null);
        }

        if (useLogo) {
            // The logo item lives on page 0 beside the vehicle grid and shows the bitmap held in
            // AppState.vehicle.logo.
            TreeItem logo = contentTree.find("logo", contentTree.pages.get(0));
            if (logo != null) logo.setImage(AppState.vehicle.logo);
        }

        if (needRefresh) {
            contentTree.redraw();
        }
    }

    /**
     * Shows the fullscreen panel with the selected dialogs
     */
    private void setFullscreenDialogs(boolean title, boolean year, boolean manuf, boolean model) {
        // The overlay panel is always shown and each dialog is shown or hidden by its flag, so
        // exactly the requested dialogs appear.
        ViewUtils.setVisible(R.id.panel_fullscreen, this, true, true);
        ViewUtils.setVisible(R.id.dialog_title, this, title, true);
        ViewUtils.setVisible(R.id.dialog_year, this, year, true);
        ViewUtils.setVisible(R.id.dialog_manuf, this, manuf, true);
        ViewUtils.setVisible(R.id.dialog_model, this, model, true);
    }

    private void loadLauncherApp() {
        // The old picker is dropped first, so if preparation or construction throws, launcherApp
        // stays null and prepareLauncherButton's own catch covers the failed lookup.
        if (launcherApp != null) launcherApp = null;

        try {
            DialogUtils.prepare(this);
            launcherApp = new PickerDialog(this, "");
            launcherApp.load(AppState.settings.homePackage, "");

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    private void onModelClicked(int position) {
        logDebug("onClickModelItem: " + position);
        closeFullscreen();

        // The position comes from the list's tap listener and indexes the adapter's current items;
        // the model preference group also stores the year and custom logo.
        ModelItem mi = (ModelItem) modelAdapter.getItem(position);

        AppState.vehicle.modelId = mi.id;
        AppState.vehicle.modelTitle = mi.title;
        saveCarPrefs(false, false, true, false);
        refreshCarInfo(true, true, true);

    }



    private void onBoolSettingChanged(TreeItem item) {
        boolean value = item.isChecked();
        String id = item.getId();

        // save state
        saveBoolPref(id, value);



        // The item's ID picks the AppState field; an ID with no case is still saved above, so a
        // toggle with a new ID is persisted without updating any in-memory setting.
        switch (id) {
            case "show-statusbar":
                AppState.settings.showStatusBar = value;
                break;

            case "screensaver-use":
                AppState.settings.screensaverUse = value;
                break;

            case "autoclose-use":
                AppState.settings.autocloseUse = value;
                break;

            case "start-boot2":
                AppState.settings.startOnBoot = value;
                break;

            // fullscreen window modes
            case "fs-win-theme-color":
                AppState.fullscreen.themeColor = value;
                break;

            case "fs-win-buttons":
                AppState.fullscreen.showButtons = value;
                break;

            case "fs-win-info":
                AppState.fullscreen.showInfo = value;
                break;

            case "use-mcu-detect":
                AppState.features.mcuDetect = value;
                break;

            case "use-bluetooth":
                AppState.features.bluetooth = value;
                break;

            case "use-geocoder":
                AppState.geocoder.enabled = value;
                break;

            case "use-network-widgets":
                AppState.features.networkWidgets = value;
                break;

            case "use-weather":
                AppState.weather.enabled = value;
                break;

            case "use-power-detect":
                AppState.features.powerDetect = value;
                break;
            case "low-quality":
                AppState.settings.lowQuality = value;
                break;

            case "use-gps-db":
                AppState.features.gpsDb = value;
                break;

            case "mirror-device":
                AppState.features.mirrorDevice = value;
                break;

            case "use-bass-eff":
                AppState.features.bassBoost = value;
                break;

            case "v-b-s-use2":
                AppState.settings.speedVolumeUse = value;
                break;

            case "hide-vol-slider":
                AppState.settings.hideVolumeSlider = value;
                break;

            case "all-gps":
                AppState.features.allGps = value;
                break;

            case "restore-brightness":
                AppState.settings.restoreBrightness = value;
                break;

            case "alt-brightness":
                AppState.settings.altBrightness = value;
                break;

            case "keep-screen-on":
                AppState.settings.keepScreenOn = value;
                break;

            case "use-tts":
                AppState.features.tts = value;
                break;

            case "use-visualizer2":
                AppState.features.visualizer = value;
                break;

            case "use-visualizer-global":
                AppState.features.visualizerGlobal = value;
                break;

            case "use-visualizer-random":
                AppState.features.visualizerRandom = value;
                break;

            case "pause-when-speak":
                AppState.settings.pauseWhenSpeak = value;
                break;

            case "play-background":
                AppState.settings.playInBackground = value;
                break;

            case "play-on-start":
                AppState.settings.playOnStart = value;
                break;

            case "rem-play-state":
                AppState.settings.rememberPlayState = value;
                break;

            case "adv-file-scan":
                AppState.features.advFileScan = value;
                break;

            case "dis-cwg-player":
                AppState.features.disableCwgPlayer = value;
                break;

            case "anim-theme":
                AppState.settings.themeAnimation = value;
                break;


        }

        // These IDs only take effect after a restart; showRestartNow is 2 for them and stays -1
        // otherwise.
        int showRestartNow = -1;
        switch (id) {
            case "show-statusbar":
            case "use-mcu-detect":
            case "use-bluetooth":
            case "use-network-widgets":
            case "use-power-detect":
            case "low-quality":
            case "keep-screen-on":
            case "use-bass-eff":
            case "use-visualizer2":
            case "use-visualizer-global":
            case "all-gps":
            case "use-tts":
                showRestartNow = 2;
        }

        switch (showRestartNow) {
            case 2:
                needsRestart = true;
                break;
        }

        // The toast appears on the first change that finds needsRestart set, including one set
        // earlier by a color pick or the animation long tap, and not again in this activity
        // instance.
        if (needsRestart && !restartShown) {
            showToast(getStringRes(R.string.need_restart));

            restartShown = true;
        }
    }

    private void addLockedToggleRow(TreeItem g, String gId, String gTitle, String gDescription, boolean isChecked) {
        // Builds the toggle exactly as addToggleRow does; it is used for the MCU auto-detect row.
        TreeItem itemToggle = g.addToggle(gId, gTitle, gDescription, isChecked, actionToggle, 0);
        itemToggle.normal.layout.height.setValue(rowHeight);
        itemToggle.normal.font.setColor(Color.WHITE);
        itemToggle.normal.margins.set(0.0f, 0.0f, 0.3f, 0.3f);
        itemToggle.active.margins.set(0.3f, 0.3f, 0.0f, 0.0f);

        itemToggle.normal.leftLine.setWidth(1.0f); // left line
        itemToggle.active.leftLine.setWidth(1.0f);
    }

    private void selectNavItem(String itemId) {
        // Looks the button up in the whole nav tree; the selected one gets state 7 and the others
        // 5 through TreeHelper, and an unknown ID is ignored.
        TreeItem navItem = navTree.find(itemId, null);
        if (navItem != null) {
            TreeHelper.setNavState((navItem.getId().equals(selectedNavId) ? 7 : 5), navItem);
        }
    }

    private void setEditTitle(final String title, String label) {
        // Pre-fills the shared text box and sets the dialog label; onOkClick calls it with an
        // empty title to reset the box after use.
        EditText edText = findViewById(R.id.ed_title);
        if (edText != null) edText.setText(title);
        ViewUtils.setText(R.id.lblDialogTitle, this, label);
    }

    /**
     * Refresh unit values (speed/ temperature)
     */
    private void refreshUnitValues(boolean applyToTree) {
        // Both rows are found by their button actions and rewritten from AppConfig, then both
        // units are saved together, whichever one changed.
        TreeItem iSpeedType = contentTree.findByAction(actionSpeedUnits, contentTree.root);
        if (iSpeedType != null) {
            iSpeedType.setValue(getSpeedUnitText());
        }

        TreeItem iTempType = contentTree.findByAction(actionTempUnits, contentTree.root);
        if (iTempType != null) {
            iTempType.setValue(getTempUnitText());
        }

        saveCarPrefs(false, false, false, true);

        if (applyToTree) {
            contentTree.redraw();
        }
    }

    private void saveCarPrefs(boolean title, boolean manuf, boolean model, boolean units) {
        logDebug("optionsSave()");

        // All chosen groups go into one editor and are written by a single commit; the custom logo
        // is written by both the manufacturer and the model group.
        SharedPreferences sPref = getSharedPreferences(AppConfig.PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();

        if (title) {
            logDebug(" > saveTitle");
            ed.putString("car-title", AppState.vehicle.title);
        }
        if (manuf) {
            logDebug(" > saveManuf");
            ed.putInt("car-manuf-id", AppState.vehicle.manufId);
            ed.putString("car-manuf-title", AppState.vehicle.manufTitle);
            ed.putString("car-cust-logo", AppState.vehicle.customLogo);
        }
        if (model) {
            logDebug(" > saveModel");
            ed.putInt("car-model-id", AppState.vehicle.modelId);
            ed.putString("car-model-title", AppState.vehicle.modelTitle);
            ed.putInt("car-year", AppState.vehicle.year);
            ed.putString("car-cust-logo", AppState.vehicle.customLogo);

        }
        if (units) {
            ed.putInt("speed-unit", AppConfig.speedUnit);
            ed.putInt("temp-unit", AppConfig.tempUnit);
        }

        ed.commit();
    }

    private TreeItem createOptionsList(TreeItem parent) {
        // Clears the page first, so calling a page builder again replaces its list instead of
        // adding a second one.
        contentTree.clearItem(parent);
        TreeItem listItem = parent.addList("list-options", 2, true, false);
        listItem.normal.setSize(98.0f, 98.0f);
        return listItem;
    }


    private void prepareViews() {

    }

    private boolean startExternalActivity(final String action) {
        boolean success = false;

        Intent intent = new Intent(action);
        PackageManager manager = getPackageManager();
        // resolveActivity checks that some app handles the action before starting it, so a
        // settings screen missing on the device returns false instead of throwing.
        if (intent != null && manager.resolveActivity(intent, 0) != null) {
            try {
                startActivityForResult(intent, 0);
                success = true;
            } catch (Exception ignored) {
                success = false;
                ignored.printStackTrace();
            }
        }

        return success;
    }


    private void refreshModelList() {
        ModelLoader loader;

        // The view and its tap listener are bound only on the first call; the listener records the
        // tapped position as selected before handling it.
        if (modelList == null) {
            modelList = findViewById(R.id.list_models);
            modelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    modelAdapter.selectedIndex = position;
                    onModelClicked(position);

                }

            });
        }

        if (modelAdapter == null)
            modelAdapter = new ModelAdapter(this, modelList);

        // Models are reloaded for the current manufacturer on every call, so after a manufacturer
        // change the list holds only that manufacturer's models.
        loader = new ModelLoader();
        loader.load(AppState.vehicle.manufId); // current brand
        modelAdapter.items.clear();
        for (int i = 0; i < loader.models.size(); i++) {
            ModelItem mi = new ModelItem(loader.models.get(i).title, "", 0, "");
            mi.id = loader.models.get(i).id;
            modelAdapter.add(mi);

            // The entry whose id matches the stored modelId becomes selected; with no match,
            // selectedIndex keeps its previous value.
            if (AppState.vehicle.modelId == mi.id)
                modelAdapter.selectedIndex = i;
        }
        modelAdapter.notifyDataSetChanged();

    }


    private void addSpacer(TreeItem listItem) {
        // An empty row half a header tall, 6.5 units, placed before each new section header.
        TreeItem spacer = listItem.addRow("spacer", 1);
        spacer.normal.layout.height.setValue(headerHeight / 2);
    }

    private void applyPromoCode(String promoCode) {
        // Null, empty or shorter-than-four codes get the unknown-code toast before any hashing.
        if (promoCode == null || (promoCode.isEmpty() ||
                promoCode.length() < 4)) {
            showToast(getStringRes(R.string.unknown_promo_code));
        } else {
            // The code with promoSalt appended is hashed with MD5 and compared as a hex digest
            // with the fixed list; a match picks a case number, and no match leaves -1, which
            // reaches the unknown-code message.
            String mQuery = HashUtils.md5(promoCode + promoSalt);
            int itemCase = -1;

            switch (mQuery) {
                case "f1f4ea49a5cc878237c88772c6aa139f":
                    itemCase = 1;
                    break;

                case "78c5f36a504c65aeb7144d7128a149e8":
                    itemCase = pinZero;
                    break;

                case "2da76b498730a51a20bc8dbef6ef067a":
                    itemCase = 2;
                    break;

                case "e67a3a65e0da401aae510ac52c77de8c":
                    itemCase = 3;
                    break;
                case "f3d2027211562e6fbd6ca0224208cb0b":
                    itemCase = 4;
                    break;

                case "2db6d5e44d378a213094c4ea9a03984e":
                    itemCase = 5;

                    break;
                case "778fc5308718fb932fd87b33447076d4":
                    itemCase = 6;
                    break;

                case "9ba2d346c585fd243f0fc3c37e87f8e3":
                    itemCase = 7;
                    break;


                case "d8cbe6e6f73094ccf6f60c2ad7e15990":
                    itemCase = 8;
                    break;
                case "ca87bf2bde254588e2832c720e99bc1a":
                    itemCase = 9;
                    break;
                case "1f5f81c82bc7072f5cc29b9d2be96b27":
                    itemCase = 10;
                    break;
                case "bb493ca4d49ed6ed8b8009573b7d9ae0":
                    itemCase = 11;
                    break;

                case "83c0e7d8675f621fddce127a57c73792":
                    itemCase = 12;
                    break;

                case "0a6d4403415971f07d255079e43a6bd6":
                    itemCase = 13;
                    break;

                case "4cdd77ceb50e3cfc863c51a2800bd338":
                    itemCase = 14;
                    break;

                case "5b353b1c88c782a7d54a217356f0db87":
                    itemCase = 15;
                    break;

                case "811e3eb93b01f728934fcf11a2f8fdb7":
                    itemCase = 16;
                    break;

            }

            String msg = "";
            // Cases 0 to 2 flip debug flags and report their new state; the others set an unlock
            // flag in AppState or AppConfig and show the shared enabled message with the entered
            // code. Nothing here writes these flags to preferences.
            switch (itemCase) {
                case 1:
                    // DEBUG TO FILE
                    AppConfig.debugToFile = !AppConfig.debugToFile;
                    msg = "Debug to file: " + AppConfig.debugToFile;
                    break;

                case pinZero:
                    // Debug mode
                    AppConfig.debug = !AppConfig.debug;
                    msg = "Debug mode: " + AppConfig.debug;
                    break;

                case 2:
                    // Fake speed can only be switched while debug mode is on; otherwise the method
                    // returns without a toast.
                    if (AppConfig.debug) {
                        AppConfig.fakeSpeed = !AppConfig.fakeSpeed; // for debug
                        msg = "Fake Speed: " + AppConfig.fakeSpeed;
                    } else
                        return;
                    break;

                case 9:
                    AppState.unlocks.extraMaps = true;
                    msg = getStringRes(R.string.txt_promo_code) + " - " + promoCode +
                            ": " + getStringRes(R.string.txt_enabled);
                    break;

                case 10:
                    AppState.unlocks.extraMedia = true;
                    msg = getStringRes(R.string.txt_promo_code) + " - " + promoCode +
                            ": " + getStringRes(R.string.txt_enabled);
                    break;

                case 11:
                    AppState.unlocks.extraGauges = true;
                    msg = getStringRes(R.string.txt_promo_code) + " - " + promoCode +
                            ": " + getStringRes(R.string.txt_enabled);
                    break;

                case 12:
                    AppState.unlocks.extraStats = true;
                    msg = getStringRes(R.string.txt_promo_code) + " - " + promoCode +
                            ": " + getStringRes(R.string.txt_enabled);
                    break;

                case 3:
                    AppState.extras.fullVersion = true;
                    msg = getStringRes(R.string.txt_promo_code) + " - " + promoCode +
                            ": " + getStringRes(R.string.txt_enabled);
                    break;

                case 4:
                    AppState.extras.noAds = true;
                    msg = getStringRes(R.string.txt_promo_code) + " - " + promoCode +
                            ": " + getStringRes(R.string.txt_enabled);
                    break;

                case 5:
                    AppState.unlocks.extraTools = true;
                    msg = getStringRes(R.string.txt_promo_code) + " - " + promoCode +
                            ": " + getStringRes(R.string.txt_enabled);
                    break;

                case 6:
                    AppState.unlocks.extraSkins = true;
                    msg = getStringRes(R.string.txt_promo_code) + " - " + promoCode +
                            ": " + getStringRes(R.string.txt_enabled);
                    break;

                case 7:
                    AppState.unlocks.extraThemes = true;
                    msg = getStringRes(R.string.txt_promo_code) + " - " + promoCode +
                            ": " + getStringRes(R.string.txt_enabled);
                    break;
                case 8:
                    AppState.unlocks.extraWidgets = true;
                    msg = getStringRes(R.string.txt_promo_code) + " - " + promoCode +
                            ": " + getStringRes(R.string.txt_enabled);
                    break;

                case 13:
                    AppConfig.unlockedFeatures = true;
                    msg = getStringRes(R.string.txt_promo_code) + " - " + promoCode +
                            ": " + getStringRes(R.string.txt_enabled);
                    break;

                case 14:
                    AppConfig.betaUnlocked = true;
                    msg = getStringRes(R.string.txt_promo_code) + " - " + promoCode +
                            ": " + getStringRes(R.string.txt_enabled);
                    break;

                // Cases 15 and 16 depend on the beta flag set by case 14; without it they return
                // silently, so they only work after that code has been entered.
                case 15:
                    if (AppConfig.betaUnlocked)
                        AppState.unlocks.extraThemes = true;
                    else
                        return;
                    msg = getStringRes(R.string.txt_promo_code) + " - " + promoCode +
                            ": " + getStringRes(R.string.txt_enabled);
                    break;

                case 16:
                    if (AppConfig.betaUnlocked)
                        AppState.unlocks.extraSkins = true;
                    else
                        return;
                    msg = getStringRes(R.string.txt_promo_code) + " - " + promoCode +
                            ": " + getStringRes(R.string.txt_enabled);
                    break;

                default:
                    msg = getStringRes(R.string.unknown_promo_code);
                    break;
            }


            showToast(msg);

        }
    }

    private void enableFullscreen() {
        // Starts with the overlay and all its dialogs hidden, and makes a tap on the overlay
        // background close it, which also hides the keyboard.
        ViewUtils.setVisible(R.id.panel_fullscreen, this, false, true);
        ViewUtils.setVisible(R.id.dialog_title, this, false, true);
        ViewUtils.setVisible(R.id.dialog_year, this, false, true);
        ViewUtils.setVisible(R.id.dialog_manuf, this, false, true);
        ViewUtils.setVisible(R.id.dialog_model, this, false, true);

        findViewById(R.id.panel_fullscreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFullscreen();
            }
        });
    }

    /**
     * Right-aligned text on dark gray, turning gray with a pressed offset; used for every button
     * made by addFullRow.
     */
    private void styleRowButton(TreeItem item) {
        // normal
        item.normal.background.setColor(Color.DKGRAY);
        item.active.background.setColor(Color.GRAY);
        item.normal.setAlign(2);
        item.active.setAlign(2);

        // normal
        item.normal.margins.set(1, 0, 0.4f, 0.4f);

        // checked
        item.active.margins.set(1.4f, 0.4f, 0.0f, 0.0f);

        item.box.setSpacing(4);
    }

    /**
     * Treats null the same as an empty string, so callers need no separate null check.
     */
    private boolean isEmptyString(String s) {
        boolean empty = false;
        if (s == null || s.isEmpty())
            empty = true;

        return empty;
    }

    private void closeFullscreen() {
        logDebug("closeFullscreen()");
        ViewUtils.setVisible(R.id.panel_fullscreen, this, false, true);
        ViewUtils.setVisible(R.id.dialog_title, this, false, true);
        ViewUtils.setVisible(R.id.dialog_year, this, false, true);
        ViewUtils.setVisible(R.id.dialog_manuf, this, false, true);
        ViewUtils.setVisible(R.id.dialog_model, this, false, true);


        // The keyboard is hidden 900 ms after the dialogs, through a Handler on the calling
        // thread's looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
            }
        }, 900);
    }

    private void addTimerPanel(TreeItem parent) {
        // The container carries actionCounterToggle and is created before its children;
        // refreshTimerPanel finds it by that action to color its background by counter state.
        TreeItem itemTitle = parent.addChild("s-timer-active", "", 4, actionCounterToggle);
        // Height is one and two-thirds rows: 17 + 17 / 3 * 2, about 28.3 units.
        itemTitle.normal.layout.height.setValue(rowHeight + rowHeight / 3.0f * 2.0f);
        itemTitle.box.setPadding(1, 0, 1, 1);
        itemTitle.normal.background.setColor(Color.DKGRAY);
        itemTitle.active.background.setColor(Color.GRAY);
        itemTitle.box.setSpacing(4);

        // grid
        TreeItem g = itemTitle.addGrid("simple-grid", 5, 2, 3);
        // The 2-by-3 grid holds the six counter cells in the order they are added below.
        g.normal.setSize(90, 100);

        TreeItem counterTitle = itemTitle.addChild("", getStringRes(R.string.act_simple_counter), 0, actionCounterToggle);
        counterTitle.normal.layout.setGravity(3);
        counterTitle.normal.setPosition(1, 1);
        counterTitle.normal.setSize(20, 98);
        counterTitle.setIcon("a");

        // Cells start as "..." and get real values on the next refreshTimerPanel; their IDs are
        // the ones it writes to.
        addCounterRow(g, "s-timer-total", "...", getStringRes(R.string.txt_total), "");
        addCounterRow(g, "s-timer-move", "...", getStringRes(R.string.txt_move), "");
        addCounterRow(g, "s-timer-s-max", "...", getStringRes(R.string.txt_max), "");
        addCounterRow(g, "s-timer-dist", "...", "KM", "");
        addCounterRow(g, "s-timer-parking", "...", getStringRes(R.string.txt_parking), "");
        addCounterRow(g, "s-timer-s-avr", "...", getStringRes(R.string.txt_average), "");
    }

    private void logDebug(String msg) {
        // Logcat and file output are gated separately, so either can be on alone.
        if (AppConfig.debug) {
            Log.d("SAS-" + getClass().getSimpleName(), msg);
        }

        if (AppConfig.debugToFile) {
            DebugLog.write("SAS-" + getClass().getSimpleName() + ": " + msg);
        }
    }

    private void hideKeyboard() {
        logDebug("hideKeyboard");
        try {
            // Check if no view has focus:
            View view = this.getCurrentFocus();
            // Only a focused view has a window token to hide the keyboard from; with none, only
            // the window's soft-input mode below is set.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }

        // The always-hidden soft-input state also keeps the keyboard from reopening when the
        // window regains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void onDialogNumberClick(TreeItem item) {
        logDebug("onCLickDialogEdNumber: " + item.getTag());

        // 1 - digit, 2 - delete, 3 - clear, 4 - cancel, 5 - ok

        int btnNumber = item.getAction();
        String valueString = "";
        // The button's action picks the case; digit keys carry their digit as the tag.
        switch (btnNumber) {
            case 1:
                // The first digit replaces the shown value and later digits append: from 120,
                // pressing 5 then 0 gives 5 and then 50; after Clear, a 5 appends to 0 and "05"
                // parses as 5.
                if (editFirstDigit) {
                    editValue = item.getTag();
                    editFirstDigit = false;
                } else {
                    valueString = String.valueOf(editValue) + item.getTag();
                    editValue = Integer.parseInt(valueString);
                }
                break;

            case 2:
                // Delete drops the last digit of values above 9, e.g. 1234 becomes 123; a single
                // digit falls through to the Clear case and becomes 0.
                if (editValue > 9) {
                    valueString = String.valueOf(editValue);
                    valueString = valueString.substring(0, valueString.length() - 1);
                    editValue = Integer.parseInt(valueString);
                    break;
                }
                // a single digit is deleted by clearing the value

            case 3:
                editValue = 0;
                break;

            case 4:
                // cancel button
                editValue = editOriginal; // backup value
                // Cancel restores the value the dialog opened with and closes without applying
                // anything.
                contentTree.closeDialog(true);
                break;

            case 5:

                // OK is the only place the minimum is enforced; the value is clamped, the dialog
                // closed, and then applied to the stored target.
                clampEditNumber(true, true);
                // apply change
                contentTree.closeDialog(true);
                applySettingChange(editTarget, editValue);
                break;
        }

        // After every key the value is capped at the maximum: with max 100, pressing 1, 5, 0 gives
        // 1, 15, then 150 capped to 100. Since the value never exceeds editMax before a digit is
        // appended, the longest number parsed here is one digit longer than 999999, well inside
        // int.
        clampEditNumber(false, true);
        contentTree.setText(numberDisplayKey, String.valueOf(editValue));
        contentTree.redraw();
    }

    private void initTrees() {
        // NAV Tree
        navTree = findViewById(R.id.treeNav);
        navTree.setup(false, false, false);
        navTree.listener = new TCWGTree.TreeListener() {
            @Override
            public void onClick(TreeItem item) {
                // Action 813 is only on the back button, which either finishes or restarts the
                // app.
                if (item.getAction() == 813) {
                    exitOrRestart();
                }
                selectedNavId = item.getId();
                refreshNavSelection();
            }

            @Override
            public void onLongClick(TreeItem item) {

            }
        };

        // content tree
        contentTree = findViewById(R.id.treeContent);
        // Content taps and long taps are forwarded with the item itself; onItemAction gets the
        // action read from the item at tap time.
        contentTree.setup(true, false, false);
        contentTree.listener = new TCWGTree.TreeListener() {
            @Override
            public void onClick(TreeItem item) {
                onItemAction(item, item.getAction());
            }

            @Override
            public void onLongClick(TreeItem item) {
                onItemLongClick(item);
            }
        };

        navTree.setColors(Color.WHITE, Color.BLACK);
        contentTree.setColors(Color.WHITE, Color.BLACK);

        // The shared tree setup runs after colors and listeners are set.
        TreeHelper.setupTree(navTree);
        TreeHelper.setupTree(contentTree);

    }

    private void exitOrRestart() {
        if (needsRestart) {
            Intent main = new Intent(OptionsNewActivity.this, MainActivity.class);
            // A one-shot RTC alarm launches MainActivity 100 ms later through a PendingIntent;
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, and
            // the process then ends so the new launch starts fresh.
            int mPendingId = 123456;
            PendingIntent piOptions = PendingIntent.getActivity(this, mPendingId, main, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgrForApp = (AlarmManager) getSystemService(ALARM_SERVICE);
            mgrForApp.set(AlarmManager.RTC, System.currentTimeMillis() + 100, piOptions);
            // kill the current process; the alarm starts the app again
            System.exit(0);
        } else {
            finish();
        }
    }

    private void buildNavTree() {
        // nav page
        TreeItem panelNav = TreeHelper.createPanel(navTree, navTree.root, "panel-nav", 0, 100, 0, true, 0, false);
        // The back button carries action 813; the page buttons carry action 0 and are told apart
        // by ID in the nav listener.
        TreeHelper.addNavButton(panelNav, homeNavKey, "u", getStringRes(R.string.txt_back), 813, 5);
        TreeHelper.addNavButton(panelNav, vehicleNavKey, "y", getStringRes(R.string.txt_vehicle), 0, 5);
        TreeHelper.addNavButton(panelNav, interfaceNavKey, "\ue0c4", getStringRes(R.string.group_interface), 0, 5);
        TreeHelper.addNavButton(panelNav, systemNavKey, "\ue043", getStringRes(R.string.txt_opt_program), 0, 5);
        TreeHelper.addNavButton(panelNav, statsNavKey, "\ue011", getStringRes(R.string.txt_statistics), 0, 5);
        TreeHelper.addNavButton(panelNav, aboutNavKey, "\ue007", getStringRes(R.string.txt_about), 0, 5);

        // The vehicle page is the one selected first.
        selectedNavId = vehicleNavKey;
        refreshNavSelection();

        // The shadow is skipped in low-quality mode.
        if (!AppState.settings.lowQuality) {
            TreeHelper.addShadow(navTree.root, 1996488704, 70.0f, true, true);
        }

    }

    private void refreshNavSelection() {
        // homeNavKey is not restyled because it is the back button, not a page.
        selectNavItem(vehicleNavKey);
        selectNavItem(interfaceNavKey);
        selectNavItem(systemNavKey);
        selectNavItem(statsNavKey);
        selectNavItem(aboutNavKey);

        navTree.redraw();

        // Works because each page was given the same ID as its nav button.
        contentTree.selectPage(selectedNavId, false);

        // specific preparations
        refreshColorPreview(true);
        // Only the system page has the launcher button, and preparing it loads the home app's info
        // and icon, so that is done only when this page is shown.
        if (selectedNavId.equals(systemNavKey)) {
            prepareLauncherButton();
        }

        refreshTimerPanel();

        contentTree.redraw();
    }


    private void buildAllPanels() {
        // default windows
        contentTree.pages.get(0).setId(vehicleNavKey);
        contentTree.pages.add(interfaceNavKey);
        contentTree.pages.add(systemNavKey);
        contentTree.pages.add(statsNavKey);
        contentTree.pages.add(aboutNavKey);

        contentTree.dialogs.add(colorKey);
        contentTree.dialogs.add(speedTypeKey);
        contentTree.dialogs.add(tempTypeKey);
        contentTree.dialogs.add(editNumberKey);

        buildVehiclePanel();
        buildInterfacePanel();
        buildSystemPanel();
        buildStatsPanel();
        buildAboutPanel();
    }

    private void buildAboutPanel() {
        TreeItem paneParent = contentTree.pages.find(aboutNavKey);
        // createOptionsList clears the page again and adds the list that fills it.
        contentTree.clearItem(paneParent); // clear old panel

        TreeItem listItem = createOptionsList(paneParent);
        addHeader(listItem, getStringRes(R.string.txt_about));

        String androidOS = Build.VERSION.RELEASE;
        addInfoRow(listItem, "", AppConfig.APP_NAME, "", AppConfig.VERSION_NAME + " (" + AppConfig.versionCode + ")", "", 40);
        addInfoRow(listItem, "", getStringRes(R.string.txt_mcu), "", "Unknown" + "|" + "Android " + androidOS, "", 40);
        addInfoRow(listItem, "", getStringRes(R.string.txt_screen), "", AppState.screen.width + "x" + AppState.screen.height, "", 40);

        try {
            // totalMem is read only on API 16 and later, and any failure just leaves out the
            // memory row.
            if (AppConfig.isSdkAtLeast(16)) {
                final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(mi);
                addInfoRow(listItem, "", getStringRes(R.string.txt_memory), "", formatBytes(mi.totalMem, true), "", 40);
            }
        } catch (Exception ignored) {
        }

        DeviceInfo di = new DeviceInfo();
        // The device row appears only when DeviceInfo.read reports success; an M-type device adds
        // "-M" to the device label.
        if (di.read()) {
            String devType = "";
            if (di.isMType()) {
                devType = "-M";
            }
            addInfoRow(listItem,
                    "",
                    "Brand: " + di.getBrand(),
                    "Device" + devType + ": " + di.getDevice(),
                    "Model: " + di.getModel(),
                    "Manufacturer: " + di.getManufacturer(), 40);
        }

        addHeader(listItem, getStringRes(R.string.txt_other));

        addFullRow(listItem,
                couponKey,
                getStringRes(R.string.txt_promo_code),
                "",
                1, "...", "", "", "",
                false, false, "\ue007", actionPromoCode, noAction);

        String kTitle = "Google Maps API key";
        String kDescr = "Used free public key";
        // With a custom key stored, its value is shown as the row description and the title notes
        // it.
        if (AppState.apiKeys.hasGoogleKey) {
            kDescr = AppState.apiKeys.googleKey;
            kTitle += " (Used custom key)";
        }
        addLabelRow(listItem, kTitle, kDescr);


    }

    private void buildStatsPanel() {
        TreeItem paneParent = contentTree.pages.find(statsNavKey);
        contentTree.clearItem(paneParent); // clear old panel

        TreeItem listItem = createOptionsList(paneParent);
        // add simple timer (counter)
        addTimerPanel(listItem);

        // Each record row has one button that shows the value and carries the action onItemAction
        // and onItemLongClick switch on; refreshStatsRows later rewrites these buttons by the same
        // actions.
        addFullRow(listItem,
                distTotalKey,
                getStringRes(R.string.act_total_distance),
                getStringRes(R.string.act_total_distance_descr),
                1,
                Formatter.formatDistance(AppState.nav.totalDistance, true), "", "", "",
                false, false, "G", actionTotalDistance, noAction);

        addFullRow(listItem,
                speedMaxKey,
                getStringRes(R.string.act_speed_max),
                getStringRes(R.string.act_speed_max_descr),
                1,
                Formatter.formatSpeed(AppState.records.bestSpeed, true, true), "", "", "",
                false, false, "y", actionMaxSpeed, noAction);
        addFullRow(listItem,
                best100Key,
                getStringRes(R.string.txt_best_100),
                getStringRes(R.string.txt_best_100_descr),
                1,
                String.valueOf(AppState.records.best100) + " Sec", "", "", "",
                false, false, "^", actionBest100, noAction);
        addFullRow(listItem,
                best60Key,
                getStringRes(R.string.txt_best_60),
                getStringRes(R.string.txt_best_60_descr),
                1,
                String.valueOf(AppState.records.best60) + " Sec", "", "", "",
                false, false, "%", actionBest60, noAction);
        addFullRow(listItem,
                best14Key,
                getStringRes(R.string.txt_best_14),
                getStringRes(R.string.txt_best_14_descr),
                1,
                String.valueOf(AppState.records.best14) + " Sec", "", "", "",
                false, false, "$", actionBest14, noAction);

    }


    private void buildSystemPanel() {

        TreeItem paneParent = contentTree.pages.find(systemNavKey);
        contentTree.clearItem(paneParent); // clear old panel

        TreeItem listItem = createOptionsList(paneParent);
        addHeader(listItem, getStringRes(R.string.txt_opt_program));

        // The unit rows show the current unit name, and their buttons open the speed or
        // temperature dialog.
        addFullRow(listItem,
                speedTypeKey,
                getStringRes(R.string.txt_speed),
                getStringRes(R.string.txt_speed_units),
                1, getSpeedUnitText(), "", "", "",
                false, false, "y", actionSpeedUnits, noAction);

        addFullRow(listItem,
                tempTypeKey,
                getStringRes(R.string.txt_temperature),
                getStringRes(R.string.txt_temperature_units),
                1, getTempUnitText(), "", "", "",
                false, false, "\ue020", actionTempUnits, noAction);

        addFullRow(listItem,
                launcherKey,
                getStringRes(R.string.set_as_launcher_title),
                getStringRes(R.string.set_as_launcher_descr),
                1, "...", "", "", "",
                false, false, "F", actionLauncher, noAction);

        addToggleRow(listItem,
                "use-network-widgets",
                getStringRes(R.string.use_network_widgets),
                getStringRes(R.string.use_network_widgets_descr),
                AppState.features.networkWidgets);

        addToggleRow(listItem,
                "use-power-detect",
                getStringRes(R.string.use_power_detection),
                getStringRes(R.string.use_power_detection_descr),
                AppState.features.powerDetect);

        addToggleRow(listItem,
                "use-bluetooth",
                getStringRes(R.string.use_bluetooth_widgets),
                getStringRes(R.string.use_bluetooth_widgets_descr),
                AppState.features.bluetooth);

        addToggleRow(listItem,
                "use-gps-db",
                getStringRes(R.string.gps_calendar),
                getStringRes(R.string.gps_calendar_descr),
                AppState.features.gpsDb);

        addToggleRow(listItem,
                "low-quality",
                getStringRes(R.string.low_quality),
                getStringRes(R.string.low_quality_descr),
                AppState.settings.lowQuality);

        addToggleRow(listItem,
                "use-geocoder",
                getStringRes(R.string.use_geocoder_widgets),
                getStringRes(R.string.use_geocoder_widgets_descr),
                AppState.geocoder.enabled);

        addToggleRow(listItem,
                "use-weather",
                getStringRes(R.string.use_weather_widgets),
                getStringRes(R.string.use_weather_widgets_descr),
                AppState.weather.enabled);

        addToggleRow(listItem,
                "mirror-device",
                getStringRes(R.string.mirror_device),
                getStringRes(R.string.mirror_device_descr),
                AppState.features.mirrorDevice);


        addSpacer(listItem);
        addHeader(listItem, getStringRes(R.string.group_soung_volume));

        addToggleRow(listItem,
                "use-bass-eff",
                getStringRes(R.string.enable_bassboost_eff),
                warningOrDefault(AppState.warnings.bassWarning, ""),
                AppState.features.bassBoost);

        // The MCU auto-detect toggle is added only when the device is not an MCU device.
        if (!AppState.features.mcuDevice) {
            addLockedToggleRow(listItem, "use-mcu-detect", getStringRes(R.string.autodetect_mcu), getStringRes(R.string.autodetect_mcu_descr), AppState.features.mcuDetect);
        }

        // A toggle with two buttons: the first shows the start speed converted from m/s to km/h
        // (25.0 shows as 90), the second the strength; each opens the number dialog for its own
        // value.
        addFullRow(listItem,
                "v-b-s-use2",
                getStringRes(R.string.speed_volume_control),
                getStringRes(R.string.speed_volume_control_descr),
                2,
                String.valueOf(Math.round(AppState.settings.speedVolumeStart * 3.6f)),
                getStringRes(R.string.speed_volume_start),
                String.valueOf(AppState.settings.speedVolumeAddon),
                getStringRes(R.string.speed_volume_strength) + " (5 - 50%)", true,
                AppState.settings.speedVolumeUse, "",
                actionSpeedStart, actionSpeedStrength);

        addToggleRow(listItem,
                "hide-vol-slider",
                getStringRes(R.string.hide_volume_slider),
                getStringRes(R.string.hide_volume_slider_descr),
                AppState.settings.hideVolumeSlider);

        addSpacer(listItem);
        addHeader(listItem, getStringRes(R.string.group_multimedia));
        addToggleRow(listItem,
                "play-background",
                getStringRes(R.string.play_in_background),
                getStringRes(R.string.play_in_background_descr),
                AppState.settings.playInBackground);

        addToggleRow(listItem,
                "play-on-start",
                getStringRes(R.string.play_on_start),
                "",
                AppState.settings.playOnStart);

        addToggleRow(listItem,
                "rem-play-state",
                getStringRes(R.string.remember_play_state),
                getStringRes(R.string.remember_play_state_descr),
                AppState.settings.rememberPlayState);

        String ttsPrefKey = "use-tts";
        String ttsTitleStr = getStringRes(R.string.use_tts_engine);
        String ttsDesrStr = getStringRes(R.string.use_tts_engine_descr);
        boolean ttsChecked = AppState.features.tts;
        // With TTS on, "use-tts" becomes a full row with a test button showing Yes or No for
        // engine readiness plus the language, and the toggle row below is reused for
        // "pause-when-speak"; with TTS off, that row is the plain "use-tts" toggle and no pause
        // toggle exists.
        if (ttsChecked) {
            String ttsContrlDescs = getStringRes(R.string.txt_no);
            String ttsDescr = Locale.getDefault().getDisplayLanguage();

            // When the engine is not ready the description is blanked; when it is ready but
            // English-only, "Only English" replaces the locale's language name.
            if (AppState.features.ttsReady) {
                ttsContrlDescs = getStringRes(R.string.txt_yes);
                if (AppState.features.ttsEnglishOnly) {
                    ttsDescr = "Only English";
                }
            } else {
                ttsDescr = "";
            }

            addFullRow(listItem,
                    ttsPrefKey,
                    getStringRes(R.string.use_tts_engine),
                    getStringRes(R.string.use_tts_engine_descr),
                    1,
                    ttsContrlDescs,
                    ttsDescr,
                    "",
                    "",
                    true, ttsChecked, "", actionTts, noAction);

            ttsPrefKey = "pause-when-speak";
            ttsTitleStr = getStringRes(R.string.use_pause_when_speak);
            ttsDesrStr = getStringRes(R.string.use_pause_when_speak_descr);
            ttsChecked = AppState.settings.pauseWhenSpeak;
        }

        addToggleRow(listItem,
                ttsPrefKey,
                ttsTitleStr,
                ttsDesrStr,
                ttsChecked);

        addToggleRow(listItem,
                "use-visualizer2",
                getStringRes(R.string.use_visualizer),
                warningOrDefault(AppState.warnings.visualizerWarning, getStringRes(R.string.use_visualizer_descr)),
                AppState.features.visualizer);

        addToggleRow(listItem,
                "use-visualizer-global",
                getStringRes(R.string.use_visualizer_global),
                getStringRes(R.string.use_visualizer_global_descr),
                AppState.features.visualizerGlobal);

        addToggleRow(listItem,
                "use-visualizer-random",
                getStringRes(R.string.use_visualizer_random),
                getStringRes(R.string.use_visualizer_random_descr),
                AppState.features.visualizerRandom);



        // The advanced file scan toggle is also left out on MCU devices.
        if (!AppState.features.mcuDevice) {
            addToggleRow(listItem,
                    "adv-file-scan",
                    getStringRes(R.string.adv_music_scanner),
                    getStringRes(R.string.adv_music_scanner_descr),
                    AppState.features.advFileScan);
        }

        addToggleRow(listItem,
                "dis-cwg-player",
                getStringRes(R.string.disable_cwg_player),
                getStringRes(R.string.disable_cwg_player_descr),
                AppState.features.disableCwgPlayer);

        addSpacer(listItem);
        addHeader(listItem, getStringRes(R.string.group_brightness_screen));
        // Screensaver row: a long tap opens the system display settings, the button opens the
        // idle-time dialog.
        addFullRow(listItem, // screensaver
                "screensaver-use",
                getStringRes(R.string.screensaver),
                getStringRes(R.string.screensaver_descr),
                1, String.valueOf(AppState.settings.screensaverTime), getStringRes(R.string.iddle_time),
                "", "", true, AppState.settings.screensaverUse, "", actionScreensaver, noAction);

        // Brightness row: the first button is night and the second day, each opening its own
        // number dialog.
        addFullRow(listItem, // brightness
                brightnessKey,
                getStringRes(R.string.brightness),
                getStringRes(R.string.brightness_set) + " (0 - 255)", 2,
                String.valueOf(AppState.settings.brightnessNight), getStringRes(R.string.txt_night),
                String.valueOf(AppState.settings.brightnessDay), getStringRes(R.string.txt_day),
                false, false, "\ue018", actionNightBrightness, actionDayBrightness);

        addToggleRow(listItem,
                "restore-brightness",
                getStringRes(R.string.auto_restore_brightness),
                getStringRes(R.string.auto_restore_brightness_descr),
                AppState.settings.restoreBrightness);

        addToggleRow(listItem,
                "alt-brightness",
                getStringRes(R.string.alternative_brightness),
                getStringRes(R.string.alternative_brightness_descr),
                AppState.settings.altBrightness);

        addToggleRow(listItem,
                "keep-screen-on",
                getStringRes(R.string.keep_screen_on),
                getStringRes(R.string.keep_screen_on_descr),
                AppState.settings.keepScreenOn);

        addSpacer(listItem);
        addHeader(listItem, getStringRes(R.string.group_location));
        addToggleRow(listItem,
                "all-gps",
                getStringRes(R.string.use_all_gps),
                getStringRes(R.string.use_all_gps_descr),
                AppState.features.allGps);

        addHeader(listItem, getStringRes(R.string.group_adwanced));

        // delay row
          addFullRow(listItem,
                  sDelayKey,
                  getStringRes(R.string.srv_delay) + ": " + String.valueOf(AppState.settings.serviceDelay) + " Sec",
                  getStringRes(R.string.srv_delay_descr) + " (1 - 30 Sec)",
                  2,
                  "-1",
                  getStringRes(R.string.txt_decrease_short),
                  "+1",
                  getStringRes(R.string.txt_increase_short),
                  false,
                  false,
                  "a",
                  actionDelayDown,
                  actionDelayUp);
        // The label is written at build time and again by updateDelayLabel, which keeps the same
        // format after each +1 or -1 press.
        updateDelayLabel();

    }

    // updateDelayLabel
    private void updateDelayLabel() {
        // Targets the label cell addFullRow named "lbl-" + sDelayKey and redraws at once.
        contentTree.setText("lbl-" + sDelayKey,
                getStringRes(R.string.srv_delay) + ": " + String.valueOf(AppState.settings.serviceDelay) + " Sec");
        contentTree.redraw();
    }

    private void buildInterfacePanel() {
        TreeItem paneParent = contentTree.pages.find(interfaceNavKey);
        contentTree.clearItem(paneParent); // clear old panel

        TreeItem listItem = createOptionsList(paneParent);
        addHeader(listItem, getStringRes(R.string.group_interface));

        // The theme button shows "..." and is colored by refreshColorPreview at the end of this
        // method.
        addFullRow(listItem,
                colorKey,
                getStringRes(R.string.theme_color),
                getStringRes(R.string.theme_color_descr),
                1,
                "...", "", "", "",
                false, false, "\ue00a", actionTheme, noAction);

        // Autoclose row: the toggle turns it on or off, the button opens the time dialog in
        // seconds.
        addFullRow(listItem,
                "autoclose-use",
                getStringRes(R.string.autoclose),
                getStringRes(R.string.autoclose_descr),
                1,
                String.valueOf(AppState.settings.autocloseTime), getStringRes(R.string.autoclose_time),
                "", "",
                true, AppState.settings.autocloseUse, "",
                actionAutoclose, noAction);

        addToggleRow(listItem,
                "show-statusbar",
                getStringRes(R.string.statusbar),
                getStringRes(R.string.statusbar_descr),
                AppState.settings.showStatusBar);

        addToggleRow(listItem,
                "anim-theme",
                getStringRes(R.string.use_theme_animation),
                warningOrDefault(AppState.warnings.animationWarning, getStringRes(R.string.use_theme_animation_descr)),
                AppState.settings.themeAnimation);

        addSpacer(listItem);
        addHeader(listItem, getStringRes(R.string.group_fullscreen_window));
        addToggleRow(listItem,
                "fs-win-theme-color",
                getStringRes(R.string.fs_use_theme_color),
                "",
                AppState.fullscreen.themeColor);

        addToggleRow(listItem,
                "fs-win-buttons",
                getStringRes(R.string.fs_show_player_buttons),
                "",
                AppState.fullscreen.showButtons);

        addToggleRow(listItem,
                "fs-win-info",
                getStringRes(R.string.fs_show_track_info),
                "",
                AppState.fullscreen.showInfo);

        // No redraw here, since the tree is still being built.
        refreshColorPreview(false);
    }

    private void refreshStatsRows() {
        // Rewrites the four record buttons by action after a reset; the total distance row is not
        // touched here.
        contentTree.setValueByAction(actionMaxSpeed, Formatter.formatSpeed(AppState.records.bestSpeed, true, true));
        contentTree.setValueByAction(actionBest100, String.valueOf(AppState.records.best100) + " Sec");
        contentTree.setValueByAction(actionBest60, String.valueOf(AppState.records.best60) + " Sec");
        contentTree.setValueByAction(actionBest14, String.valueOf(AppState.records.best14) + " Sec");

        contentTree.redraw();
    }

    private void prepareLauncherButton() {
        // The button is found by the ID addFullRow gave it; its text, description and icon come
        // from the current home app, left-aligned beside the icon. Any failure, such as
        // launcherApp being null, is printed and the button is left as it was.
        TreeItem btnLauncher = contentTree.find("b1-" + launcherKey, null);
        if (btnLauncher != null) {
            try {
                loadLauncherApp();

                btnLauncher.setValue(launcherApp.getTitle());
                btnLauncher.setDescription(launcherApp.getDescription());
                btnLauncher.setImage(launcherApp.getIcon(false));
                btnLauncher.normal.setAlign(0);
                btnLauncher.active.setAlign(0);
                btnLauncher.getTextLayout().setAlign(0);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    private void buildVehiclePanel() {
        // A 4-row, 2-column grid on page 0 gives each vehicle field a label cell and a value cell.
        TreeItem paneVehicle = createGridItem(0, 4, 2);

        // add rows
        addDualRow(paneVehicle, "title", getStringRes(R.string.act_vehicle_title), getStringRes(R.string.act_vehicle_title_descr), AppState.vehicle.title, actionVehicleTitle, 0);
        addDualRow(paneVehicle, "manuf", getStringRes(R.string.act_vehicle_manufacturer), getStringRes(R.string.act_vehicle_manufacturer_descr), AppState.vehicle.manufTitle, actionVehicleManuf, 0);
        addDualRow(paneVehicle, "model", getStringRes(R.string.act_vehicle_model), getStringRes(R.string.act_vehicle_model_descr), AppState.vehicle.modelTitle, actionVehicleModel, 0);
        addDualRow(paneVehicle, "year", getStringRes(R.string.act_vehicle_year), getStringRes(R.string.act_vehicle_year_descr), String.valueOf(AppState.vehicle.year), actionVehicleYear, 0);

        String logoText = AppState.vehicle.manufTitle;
        // An unset manufacturer shows "..." on the logo tile.
        if (logoText.equals("")) logoText = "...";


        // add logo
        TreeItem logo = contentTree.pages.get(0).addChild("logo", logoText, 2, actionPickLogo);
        // The logo tile opens the logo picker, and its ID "logo" is how refreshCarInfo finds it.
        logo.normal.layout.setGravity(1);
        logo.normal.setPosition(3.0f, 35.0f);
        logo.normal.setSize(30.0f, 35.0f);
        logo.setImageVisible(true);
        TreeHelper.applyShape(logo, 2); // logo

        // Only the logo image is set now; the value cells already hold current text and the tree
        // is drawn later.
        refreshCarInfo(false, true, false);

    }


    private void buildColorPanel() {
        TreeItem dialog = contentTree.dialogs.find(colorKey);
        if (dialog == null) return;

        // State 3 marks a dialog whose children are built; the first call builds them and sets it,
        // later calls only show the dialog.
        int panelType = dialog.getState();
        if (panelType != 3) {
            // first init panel
            dialog.setState(3);

            TreeItem grid = dialog.addGrid("color-grid", 2, 6, 4);
            grid.getGridStyle().cell.setRatio(0.6f);
            grid.normal.setSize(96.0f, 96.0f);

            // One cell per theme color, tagged with its index; the 6-by-4 grid has room for 24.
            for (int colIndex = 0; colIndex < AppConfig.themeColors.length; colIndex++) {
                TreeItem ti = grid.addChild("color", getStringRes(R.string.txt_color) + " " + (colIndex + 1), 0, actionColorPick);
                ti.setTag(colIndex);
                ti.normal.corners.setRadius(6.0f);
                ti.normal.background.setColor(AppConfig.themeColors[colIndex]);
                ti.active.background.setColor(AppConfig.themeColors[colIndex]);
                TreeHelper.applyShape(ti, 2);
            }
        }

        contentTree.showDialog(colorKey, true);
    }

    private void buildSpeedPanel() {

        TreeItem dialog = contentTree.dialogs.find(speedTypeKey);
        if (dialog == null) return;

        int panelType = dialog.getState();
        if (panelType != 3) {
            // first init panel
            dialog.setState(3);

            TreeItem grid = dialog.addGrid("speed-grid", 2, 3, 1);
            grid.normal.setSize(50.0f, 70);

            // mps
            TreeItem s0 = grid.addChild("s0", getStringRes(R.string.txt_mps), 0, actionSpeedPick);
            // Tags 0, 1 and 2 are the values stored in AppConfig.speedUnit and read back by
            // getSpeedUnitText.
            s0.setTag(0);
            styleToggleItem(s0, false, false);

            // kmph
            TreeItem s1 = grid.addChild("s1", getStringRes(R.string.txt_kmph), 0, actionSpeedPick);
            s1.setTag(1);
            styleToggleItem(s1, false, false);

            // mph
            TreeItem s2 = grid.addChild("s2", getStringRes(R.string.txt_mph), 0, actionSpeedPick);
            s2.setTag(2);
            styleToggleItem(s2, false, false);
        }

        contentTree.showDialog(speedTypeKey, true);

    }


    private void buildTempPanel() {

        TreeItem dialog = contentTree.dialogs.find(tempTypeKey);
        if (dialog == null) return;

        int panelType = dialog.getState();
        if (panelType != 3) {
            // first init panel
            dialog.setState(3);

            TreeItem grid = dialog.addGrid("temp-grid", 2, 3, 1);
            grid.normal.setSize(50.0f, 50.0f);

            // celsius
            TreeItem s0 = grid.addChild("tg", getStringRes(R.string.txt_temperature_c), 0, actionTempPick);
            // Tags 0 and 1 are the values stored in AppConfig.tempUnit and read back by
            // getTempUnitText.
            s0.setTag(0);
            styleToggleItem(s0, false, false);

            // fahrenheit
            TreeItem s1 = grid.addChild("tk", getStringRes(R.string.txt_temperature_f), 0, actionTempPick);
            s1.setTag(1);
            styleToggleItem(s1, false, false);
        }

        contentTree.showDialog(tempTypeKey, true);
    }

    /**
     * getSpeedUnitText
     *
     * @return mps, km/h, mph
     */
    private String getSpeedUnitText() {
        String result = "Unknown";
        int unitId = -1;
        switch (AppConfig.speedUnit) {
            case 0:
                unitId = R.string.txt_mps;
                break;

            case 1:
                unitId = R.string.txt_kmph;
                break;

            case 2:
                unitId = R.string.txt_mph;
                break;
        }

        // Any speedUnit other than 0 to 2 shows "Unknown".
        if (unitId != -1) {
            result = getStringRes(unitId);
        }

        return result;
    }

    private String getTempUnitText() {
        String result;
        // Celsius is the fallback: only the value 1 selects Fahrenheit.
        int unitId = R.string.txt_temperature_c;
        switch (AppConfig.tempUnit) {
            case 1:
                unitId = R.string.txt_temperature_f;
                break;
        }

        result = getStringRes(unitId);

        return result;
    }


    private void refreshTimerPanel() {
        // Finds the panel by the counter action and colors its background by whether the counter
        // is active.
        TreeItem timerItem = contentTree.findByAction(actionCounterToggle, null);

        if (timerItem != null) {
            // active timer background
            timerItem.normal.background.setColor(AppState.counter.active ? -1721976740 : Color.DKGRAY);
        }

        // summary
        contentTree.setText("s-timer-total", Formatter.formatTime(AppState.counter.totalTime));
        contentTree.setText("s-timer-move", Formatter.formatTime(AppState.counter.moveTime));
        contentTree.setText("s-timer-parking", Formatter.formatTime(AppState.counter.parkingTime));

        contentTree.setText("s-timer-s-max", Formatter.formatSpeed(AppState.counter.maxSpeed, false, false));
        contentTree.setText("s-timer-s-avr", Formatter.formatSpeed(AppState.counter.avgSpeed, false, false));

        // Distance
        TreeItem distItem = contentTree.find("s-timer-dist", null);
        // Distance gets both a number and a unit label, the unit text coming from
        // formatDistanceUnit for the same distance.
        if (distItem != null) {
            distItem.setValue(Formatter.formatDistance(AppState.counter.distance, false));
            distItem.setDescription(Formatter.formatDistanceUnit(AppState.counter.distance));
        }
        contentTree.redraw();

    }


    public void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    // Activity Result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data are dropped before the result code is checked, including cancelled
        // pickers.
        if (data == null) return;
        if (AppConfig.debug) {
            logDebug("onActivityResult: Request: " + requestCode + ", Result: " + resultCode);
        }

        // check result
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // pickers
                case 104:
                case 105:
                    // Extras read: cwg_source says where the choice came from, val_id is the
                    // manufacturer ID, val_txt a file name and title the display name.
                    int src = data.getIntExtra("cwg_source", 0);
                    int id = data.getIntExtra("val_id", 0);
                    String file = data.getStringExtra("val_txt");
                    String title = data.getStringExtra("title");

                    logDebug(" > PICK_MANUF or LOGO: Src: " + src + ", id: " + id + ", file: " + file + ", tit" + title);
                    // Update selection
                    if (requestCode == 105) {
                        AppState.vehicle.manufId = id;
                        AppState.vehicle.manufTitle = title;

                        // clear custom model
                        AppState.vehicle.modelId = 0;
                        AppState.vehicle.modelTitle = "";
                        refreshModelList();
                    }


                    Bitmap b;
                    switch (src) {
                        // Source 2 sets the manufacturer and loads the logo by its ID (ID 0 when
                        // val_txt is empty), clearing the custom logo; source 3 keeps the
                        // manufacturer and loads the image from the file in val_txt.
                        case 2:
                            AppState.vehicle.manufId = id;
                            AppState.vehicle.manufTitle = title;
                            AppState.vehicle.customLogo = "";
                            if (file.isEmpty()) {
                                b = ImageLoader.loadLogo(this, 0, false); // default logo
                            } else {
                                b = ImageLoader.loadLogo(this, AppState.vehicle.manufId, false);
                            }

                            AppState.vehicle.logo = b;
                            break;

                        case 3:
                            AppState.vehicle.customLogo = file;
                            b = ImageLoader.loadFile(AppState.vehicle.customLogo, false);
                            AppState.vehicle.logo = b;
                            break;
                    }

                    // Manufacturer and model groups are saved together so the cleared model and
                    // new logo are stored, then the list and cells are refreshed.
                    saveCarPrefs(false, true, true, false);
                    refreshModelList();
                    refreshCarInfo(true, true, true);
                    break;
            }
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features are requested before setContentView below, as Android requires.
        logDebug("onCreate - start");

        // hide title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // fullscreen mode
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // set content
        setContentView(R.layout.activity_options_new);

        prepareViews();


        // The model list is filled before the trees exist, since it uses only the Android list
        // view.
        refreshModelList();

        // initTrees must come before the builders, since they all use navTree and contentTree.
        initTrees();

        buildNavTree();
        buildAllPanels();

        enableFullscreen();

        // The refresh loop starts before the trees begin drawing.
        startLoop();
        navTree.begin();
        contentTree.begin();


        logDebug("onCreate - end");
    }

    // on click OK dlg
    public void onOkClick(View view) {
        logDebug("onOkClick()");

        // Shared handler for the OK buttons of the title and year overlay dialogs, told apart by
        // view ID.
        if (view.getId() == R.id.btn_ok_title) {
            String txt = "";
            EditText editText = findViewById(R.id.ed_title);
            if (editText != null) txt = editText.getText().toString().trim();


            // promoMode was set by the row that opened the dialog; with modeOff the trimmed text,
            // possibly empty, becomes the title.
            switch (promoMode) {
                case modeOff:
                    AppState.vehicle.title = txt;
                    saveCarPrefs(true, false, false, false);
                    logDebug(" > Title: " + txt);
                    break;

                case modeFirst:
                    logDebug(" > p-code: " + txt);
                    applyPromoCode(txt);
                    break;
            }


            editText.clearFocus();
            // Resets the box and label after each use, for both title and promo code.
            setEditTitle("", "Text");

        } else if (view.getId() == R.id.btn_ok_year) {

            int year = 0;
            EditText ed = findViewById(R.id.ed_year);
            String yearTxt = ed.getText().toString().trim();
            // An empty field stores year 0; otherwise the text is parsed as an integer.
            if (!yearTxt.equals("")) year = Integer.parseInt(yearTxt);
            AppState.vehicle.year = year;
            saveCarPrefs(false, false, true, false);

            logDebug(" > Year: " + year);

            ed.clearFocus();

        }


        // sync fields values with real state
        closeFullscreen();
        // Every OK ends by closing the overlay and refreshing the vehicle cells, the promo-code
        // path included.
        refreshCarInfo(true, true, true);
    }

    @Override
    protected void onPause() {

        // The loop is stopped while the screen is hidden and started again in onResume.
        if (refreshLoop != null) refreshLoop.stop();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (refreshLoop != null) refreshLoop.start();

        // Once the user has been sent to pick a home app, every resume reloads the home app's info
        // into the launcher button.
        if (launcherPending) {
            loadLauncherApp();
            prepareLauncherButton();
            contentTree.redraw(); // refresh
        }
    }

}

/*
 * Runs a fixed sequence of device checks before the main app starts, lists each result, and then
 * offers to launch MainActivity or to exit. A tap in the testing mode calls runNextTest, which
 * starts the first unfinished test. Each test's finish callback records the result through
 * onTestResult and posts another runNextTest on the handler, so tests run one at a time in list
 * order. Test 14 is handled on start, and its result comes from the end of a theme animation shown
 * in the info panel. When the last test, id 1, is executed, onAllTestsComplete tallies the
 * finished tests and picks the final mode, while a pause rebuilds the list so a resumed run starts
 * over.
 */
package com.zenveno.carwebguru;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenveno.carwebguru.cwgtree.TCWGTree;
import com.zenveno.carwebguru.cwgtree.TreeAnimator;
import com.zenveno.carwebguru.theme.ThemeApplier;
import com.zenveno.carwebguru.tests.TestListAdapter;
import com.zenveno.carwebguru.tests.cases.BaseTest;
import com.zenveno.carwebguru.tests.cases.GenericTest;
import com.zenveno.carwebguru.tests.cases.DisplayTest;
import com.zenveno.carwebguru.tests.cases.LocationTest;
import com.zenveno.carwebguru.tests.cases.BluetoothTest;
import com.zenveno.carwebguru.tests.cases.StorageTest;
import com.zenveno.carwebguru.tests.cases.SoundTest;
import com.zenveno.carwebguru.tests.cases.SensorTest;
import com.zenveno.carwebguru.tests.cases.PermissionTest;
import com.zenveno.carwebguru.tests.cases.NetworkTest;
import com.zenveno.carwebguru.tests.cases.AudioOutputTest;
import com.zenveno.carwebguru.tests.cases.TouchTest;
import com.zenveno.carwebguru.tests.cases.CameraTest;
import com.zenveno.carwebguru.tests.cases.GpsTest;
import com.zenveno.carwebguru.tests.cases.MemoryTest;
import com.zenveno.carwebguru.tests.cases.ConnectivityTest;
import com.zenveno.carwebguru.tests.cases.ThemeAnimationTest;
import com.zenveno.carwebguru.utils.ViewUtils;

import java.util.ArrayList;

/**
 * The interfaceMode field decides what the single action button does, and setInterfaceMode is the
 * only place that changes it together with the button image and label.
 */
public class WelcomeActivity extends Activity {

    private boolean testsActive = true;

    // list
    private ListView testList;
    private TestListAdapter testAdapter = null;

    // test
    private int currentTestIndex = -1;
    /**
     * Delay between one result and the next runNextTest call, read only by scheduleNextTest.
     */
    private int nextTestDelayMs = 100;
    private final Handler handler = new Handler();

    /**
     * Tree view from the inflated theme panel, set only while the theme test runs and nulled again
     * by clearTestResults.
     */
    private TCWGTree skinView = null;
    private ImageView actionButton = null;
    private TextView messageLabel = null;
    private ArrayList<BaseTest> tests = null;

    /**
     * Button modes: TESTING starts the run, WAIT ignores taps, RUN_CWG opens MainActivity and EXIT
     * closes this screen.
     */
    private final int MODE_TESTING = 0;
    private final int MODE_WAIT = 1;
    private final int MODE_RUN_CWG = 2;
    private final int MODE_EXIT = 3;

    private int interfaceMode = MODE_TESTING;

    /**
     * Stores AppConfig.VERSION_NAME under the key tested-version, and is called only when a run
     * ends with zero errors. commit writes synchronously, and any exception is printed and
     * swallowed so the mode change that follows still happens.
     */
    private void saveTestedVersion(){
        try {
            SharedPreferences.Editor editor = getSharedPrefs().edit();
            editor.putString("tested-version", AppConfig.VERSION_NAME);
            editor.commit();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Every mode first hides the info panel and shows the action button again, so leaving the
     * theme test view also happens here. An unknown mode still toggles both views and is stored,
     * but leaves the image and text unchanged.
     */
    private void setInterfaceMode(int mode)
    {
        logDebug("setInterfaceMode: " + mode, "");
        ViewUtils.setVisible(R.id.info, this, false, true);
        ViewUtils.setVisible(R.id.imgWelcomeButton, this, true, true);

        switch (mode) {
            case MODE_TESTING:
                actionButton.setImageResource(R.drawable.btn_start_testing);
                messageLabel.setText(R.string.start_testing_descr);
                break;

            case MODE_WAIT:
                actionButton.setImageResource(R.drawable.btn_wait);
                messageLabel.setText(R.string.txt_wait);
                break;

            case MODE_RUN_CWG:
                actionButton.setImageResource(R.drawable.btn_start_cwg);
                messageLabel.setText(R.string.start_carwebguru);
                break;

            case MODE_EXIT:
                actionButton.setImageResource(R.drawable.btn_exit);
                messageLabel.setText(R.string.test_exit_descr);
                break;

        }
        interfaceMode = mode;
    }

    /**
     * Called from a test's onTestStarted callback, and only id 14 gets special handling, which
     * hands that test's run to startThemeTest.
     */
    private void onTestUpdate(BaseTest test)
    {
        switch (test.getId()) {
            case 14:
                startThemeTest(test);
                break;
        }

    }

    /**
     * The tag is "SAS-" plus the simple class name. Text goes to logcat when AppConfig.debug is
     * set and to DebugLog when debugToFile is set, with keyText appended in parentheses.
     */
    private void logDebug(String text, String keyText)
    {
        if (AppConfig.debug) {
            Log.d("SAS-" + getClass().getSimpleName(), text + " (keys: " + keyText + ")");
        }
        if (AppConfig.debugToFile) {
            DebugLog.write("SAS-" + getClass().getSimpleName() + ": " + text + " (keys: " + keyText + ")");
        }
    }

    /**
     * Any id without a case, such as 8, gets a GenericTest.
     */
    private BaseTest createTest(int testId)
    {
        BaseTest newTest;

        switch (testId) {

            case 13:
                newTest = new SoundTest(getApplicationContext(), this);
                break;

            case 14:
                newTest = new ThemeAnimationTest(getApplicationContext(), this);
                break;

            case 15:
                newTest = new SensorTest(getApplicationContext(), this);
                break;

            case 6:
                newTest = new GpsTest(getApplicationContext(), this);
                break;

            case 5:
                newTest = new CameraTest(getApplicationContext(), this);
                break;

            case 4:
                newTest = new TouchTest(getApplicationContext(), this);
                break;

            case 3:
                newTest = new AudioOutputTest(getApplicationContext(), this);
                break;

            case 2:
                newTest = new NetworkTest(getApplicationContext(), this);
                break;

            case 7:
                newTest = new MemoryTest(getApplicationContext(), this);
                break;

            case 9:
                newTest = new ConnectivityTest(getApplicationContext(), this);
                break;

            case 10:
                newTest = new LocationTest(getApplicationContext(), this);
                break;

            case 11:
                newTest = new BluetoothTest(getApplicationContext(), this);
                break;

            case 12:
                newTest = new StorageTest(getApplicationContext(), this);
                break;

            case 16:
                newTest = new PermissionTest(getApplicationContext(), this);
                break;

            case 1:
                newTest = new DisplayTest(getApplicationContext(), this);
                break;

            default:
                newTest = new GenericTest(getApplicationContext(), this);
                break;
        }

        return newTest;
    }

    /**
     * Builds a fresh list in run order. Ids 5, 6, 7 and 9 are added only on Android M or later,
     * which gives 15 tests there and 11 below it. Id 1 must stay last, because runNextTest ends
     * the run as soon as it executes that id.
     */
    private void createTests()
    {
        logDebug("createTests", "test1");

        tests = new ArrayList<>();

        // COMMON
        tests.add(createTest(2));

        tests.add(createTest(4));

        tests.add(createTest(3));

        tests.add(createTest(16));

        // SPECIAL FOR M
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tests.add(createTest(5));
            tests.add(createTest(6));
            tests.add(createTest(7));
            tests.add(createTest(9));
        }

        tests.add(createTest(10));

        tests.add(createTest(11));

        tests.add(createTest(12));

        tests.add(createTest(13));

        tests.add(createTest(15));

        // theme and animation
        tests.add(createTest(14));

        // last finish added
        tests.add(createTest(1));
    }

    /**
     * Swaps the action button for the info panel, inflates the theme panel into it, styles the
     * tree view, applies the current theme and starts its animation. The test's result is set only
     * by the animator callback below. On an exception, the error text is stored on the test
     * object.
     */
    private void startThemeTest(final BaseTest testCase)
    {
        ViewUtils.setVisible(R.id.imgWelcomeButton, this, false, true);
        ViewUtils.setVisible(R.id.info, this, true, true);

        RelativeLayout panel = findViewById(R.id.info);
        LayoutInflater inflater = LayoutInflater.from(this);
        try {
            panel.addView(inflater.inflate(R.layout.test_theme_panel, null, false));
            skinView = findViewById(R.id.skin);
            skinView.clearItems();
            skinView.setFonts("fonts/awg.ttf", "fonts/RobotoCondensedRegular.ttf");
            skinView.setColors(0xffffffff, 0xff000000);
            skinView.setVisibleItems(false, false, false);
            skinView.setEnabledItems(false, false, false);

            // load
            new ThemeApplier(this, skinView).apply();

            skinView.redraw();

            AppState.welcome.animationEnabled = false;

            // animation
            skinView.animator.start();

            // mode
            skinView.setSkinLevel(2);

            // callback on complete theme

            skinView.animator.callback = new TreeAnimator.AnimationCallback() {
                @Override
                public void onAnimationComplete() {

                    // The animation's end reports id 14 as passed and advances the run, so the
                    // theme test finishes only when the animator calls back.
                    onTestResult(14, true, "Theme, Animation");
                    scheduleNextTest();
                }
            };

            testCase.startTest(true);
        } catch (Exception e){

            e.printStackTrace();
            testCase.setError("Create error");
        }
    }

    /**
     * Clears AppState.mainActivity.isActive, which onCreate had set, before opening MainActivity,
     * then finishes this activity so it leaves the back stack.
     */
    private void runCarWebGuru()
    {
        logDebug("runCarWebGuru", "test1");

        AppState.mainActivity.isActive = false;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Guards each run step. After createTests there are always 11 or 15 tests, so this is false
     * only while tests is null.
     */
    private boolean hasEnoughTests(){
        return tests != null && tests.size() > 5;
    }

    /**
     * Starts at most one test per call: the first unfinished one in list order. A new listener is
     * attached each time, so finish callbacks feed onTestResult and scheduleNextTest. If every
     * test is finished, the call does nothing.
     */
    private void runNextTest()
    {
        logDebug("............................", "test1");

        if (hasEnoughTests()) {

            // update adapter
            notifyTestAdapter();

            for (int i = 0 ; i < tests.size(); i++){

                BaseTest test = tests.get(i);

                if (!test.isFinished()){

                    test.listener = new BaseTest.TestListener() {
                        @Override
                        public void onTestAdded(BaseTest test) {
                            WelcomeActivity.this.onTestAdded(test.getId(), test.getMessage());
                        }

                        @Override
                        public void onTestFinished(BaseTest test) {
                            WelcomeActivity.this.onTestResult(test.getId(), test.isPassed(), test.getDetails());
                            // schedule next
                            scheduleNextTest();
                        }

                        @Override
                        public void onTestStarted(BaseTest test) {
                            WelcomeActivity.this.onTestUpdate(test);
                        }
                    };

                    // execute
                    currentTestIndex = i;
                    test.execute();

                    // Because id 1 is last, executing it triggers the final tally in this same
                    // call without waiting for its own result, and the tally counts only tests
                    // already finished.
                    if (test.getId() == 1){
                        // complete all tests
                        onAllTestsComplete();
                    }

                    // Returning here keeps to one test per call; the next test starts from this
                    // one's finish callback.
                    return;
                }
            }
        }
    }

    /**
     * Posts only while the list exists. For example, once tests 2, 4 and 3 have finished, the
     * posted runNextTest picks 16, the first unfinished test.
     */
    private void scheduleNextTest()
    {
        if (hasEnoughTests()) {
            if (currentTestIndex < tests.size()) {
                // The handler is bound to the main looper, so runNextTest runs there after
                // nextTestDelayMs, 100 ms by default, unless clearTestResults drops the post.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runNextTest();
                    }
                }, nextTestDelayMs);
            }
        }
    }

    /**
     * Counts finished tests only, and the continue leaves unfinished ones out of both counts. With
     * 10 passed and 1 failed, it adds the row "Found 1 error(s)" and switches to EXIT. With no
     * errors, it saves the version and switches to RUN_CWG.
     */
    private void onAllTestsComplete()
    {
        logDebug("allTestsComplete Version: 1.0", "test1");

        int countPassed = 0, countErrors = 0;

        for (int i = 0 ; i < tests.size(); i++){

            BaseTest test = tests.get(i);

            logDebug(" > " + i + ". " + test.getName(), "test1");

            if (!test.isFinished()) continue;

            if (test.isPassed()){
                countPassed += 1;
            } else {
                countErrors += 1;
            }
        }

        logDebug("allTestsComplete, Passed: " + countPassed + ", Errors: " + countErrors, "test1");

        if (countErrors == 0) {
            // all tests passed: save version
            saveTestedVersion();
            setInterfaceMode(MODE_RUN_CWG);
        } else {
            // Id 0 belongs to no test built by createTests, so this row exists only as a summary
            // line in the adapter.
            onTestAdded(0, "Found " + countErrors + " error(s)");
            setInterfaceMode(MODE_EXIT);
        }
    }

    /**
     * Resets and rebuilds the whole list, cuts the old tests' callbacks and a pending next-test
     * post, drops the theme panel and moves the index back to -1, so the next run starts again
     * from the first test.
     */
    private void clearTestResults()
    {
        logDebug("clearTestsResults", "test1");

        // When tests is null, nothing is reset, including the index and any pending posts.
        if (tests != null) {
            for (int i = 0; i < tests.size(); i++) {
                tests.get(i).reset();
                tests.get(i).listener = null;
            }
            handler.removeCallbacksAndMessages(null);

            if (testAdapter != null)
                testAdapter.clear();

            tests.clear();

            createTests();

            ViewUtils.setVisible(R.id.imgWelcomeButton, this, true, true);
            ViewGroup info = findViewById(R.id.info);

            info.removeView(findViewById(R.id.cwgPanel));

            // Nulling the animator callback before dropping skinView detaches onAnimationComplete,
            // which would otherwise report id 14 and schedule a test in the rebuilt list.
            if (skinView != null) skinView.animator.callback = null;
            skinView = null;
            currentTestIndex = -1;
        }
    }

    private void notifyTestAdapter()
    {
        if (testAdapter != null)
            testAdapter.notifyDataSetChanged();
    }

    /**
     * Must run before any test reports, since onTestAdded and onTestResult skip the list update
     * while testAdapter is null.
     */
    private void createTestList()
    {
        logDebug("Create list for tests", "test1");
        testList = findViewById(R.id.list);
        testAdapter = new TestListAdapter(this, testList);
    }

    /**
     * MODE_WAIT has no case, so taps during a run do nothing. A tap in TESTING switches to WAIT
     * before the first test starts.
     */
    private void setupButtonClick()
    {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (interfaceMode) {
                    case MODE_TESTING:
                        setInterfaceMode(MODE_WAIT);
                        runNextTest();
                        break;

                    case MODE_RUN_CWG:
                        runCarWebGuru();
                        break;

                    case MODE_EXIT:
                        finish();
                        break;
                }

            }
        });

    }

    /**
     * Opens AppConfig.PREFS_NAME in private mode; saveTestedVersion is its only caller here.
     */
    private SharedPreferences getSharedPrefs()
    {
        return getSharedPreferences(AppConfig.PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Public entry for adding a list row; this class also uses it with id 0 for the final error
     * summary.
     */
    public void onTestAdded(int testId, String message){

        logDebug("testAdd: " + testId + " " + message, "test1");

        if (testAdapter != null) {
            testAdapter.addItem(testId, message);
            notifyTestAdapter();
        }
    }

    /**
     * Updates the list row, then marks every test with a matching id as finished with a success
     * message or an error, and runNextTest relies on that flag to skip it. It reads tests without
     * a null check, so createTests must have run.
     */
    public void onTestResult(int testId, boolean passed, String message){

        logDebug("testResult: " + testId + " " + passed + " " + message, "test1");

        if (testAdapter != null) {
            testAdapter.setResult(testId, passed, message);
            notifyTestAdapter();
        }

        // update current test container
        for (int i = 0 ; i < tests.size(); i++){
            BaseTest t = tests.get(i);
            if (t.getId() == testId) {
                if (passed) t.setSuccessMessage(message);
                else t.setError(message);
                t.setFinished(true);
            }
        }
    }

    /**
     * Only logs the result code; no request code is handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logDebug("onActivityResult onActivityResult:" + resultCode, "test1");
    }

    /**
     * The button and label must be found before setupButtonClick and setInterfaceMode use them.
     * Tests are only built here, and nothing runs until the button is tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        AppState.mainActivity.isActive = true;

        try {
            logDebug("....................\n" +
                            "onCreate. Tests version: 1.0" +
                            "\n....................\n",
                    "test1");
        } catch (Exception e){
            e.printStackTrace();
        }

        // init
        AppConfig.appContext = getApplicationContext();

        actionButton = findViewById(R.id.imgWelcomeButton);
        messageLabel = findViewById(R.id.lblMessage);

        setupButtonClick();
        setInterfaceMode(MODE_TESTING);

        // start
        testsActive = true;

        createTestList();
        createTests();
    }

    /**
     * Each pause discards progress: clearTestResults rebuilds the whole list, but interfaceMode is
     * kept for onResume to read.
     */
    @Override
    protected void onPause() {
        logDebug("onPause", "test1");
        if (testsActive) clearTestResults();
        super.onPause();
    }

    /**
     * After a pause in WAIT, the run restarts from the first test of the rebuilt list. Any other
     * mode, including RUN_CWG or EXIT from a finished run, goes back to TESTING so the user starts
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        logDebug("onResume", "test1");
        if (testsActive) {

            // run test if exist
            if (hasEnoughTests()) {

                switch (interfaceMode) {
                    case MODE_WAIT:
                        runNextTest();
                        break;

                    default:
                        setInterfaceMode(MODE_TESTING);
                        break;
                }
            }

        } else {
            setInterfaceMode(MODE_RUN_CWG);
        }
    }
}

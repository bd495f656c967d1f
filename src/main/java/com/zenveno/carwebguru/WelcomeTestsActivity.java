/*
 * Runs a fixed sequence of device checks on a welcome screen, shows each as a row in a list, then
 * either starts MainActivity or offers to exit. The button switches to a wait mode and calls
 * runNextTest, which gives the first unfinished test a listener and executes it. That listener's
 * finish callback records the result and posts runNextTest again after a short delay, so the tests
 * run one after another. Right after the test with id 1 is executed, the finished results are
 * totalled and the button turns into start or exit. interfaceMode, currentIndex and the tests list
 * are the state these steps share, and a pause rebuilds the list so that a resume starts over.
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
import com.zenveno.carwebguru.theme.ThemeApplier;
import com.zenveno.carwebguru.utils.ViewUtils;
import com.zenveno.carwebguru.tests.TestListAdapter;
import com.zenveno.carwebguru.tests.cases.BaseTest;
import com.zenveno.carwebguru.tests.cases.NetworkTest;
import com.zenveno.carwebguru.tests.cases.StorageTest;
import com.zenveno.carwebguru.tests.cases.LocationTest;
import com.zenveno.carwebguru.tests.cases.DisplayTest;
import com.zenveno.carwebguru.tests.cases.SoundTest;
import com.zenveno.carwebguru.tests.cases.BluetoothTest;
import com.zenveno.carwebguru.tests.cases.ThemeAnimationTest;
import com.zenveno.carwebguru.tests.cases.SensorTest;
import com.zenveno.carwebguru.tests.cases.PermissionTest;
import com.zenveno.carwebguru.tests.cases.CameraTest;
import com.zenveno.carwebguru.tests.cases.MemoryTest;
import com.zenveno.carwebguru.tests.cases.GpsTest;
import com.zenveno.carwebguru.tests.cases.ConnectivityTest;
import com.zenveno.carwebguru.tests.cases.AudioOutputTest;
import com.zenveno.carwebguru.tests.cases.TouchTest;
import com.zenveno.carwebguru.tests.cases.GenericTest;

import java.util.ArrayList;

/**
 * Hosts the test run and its single action button, whose meaning depends on interfaceMode.
 */
public class WelcomeTestsActivity extends Activity {
    private ListView listView;
    /**
     * Set to true in onCreate and not changed elsewhere here; while true, onPause rebuilds the
     * tests and onResume continues or resets the run, and when false onResume offers to start the
     * main app.
     */
    private boolean autoRun = true;
    private TestListAdapter adapter = null;
    /**
     * Index of the test most recently executed by runNextTest; -1 means no test has been started
     * since the list was built or cleared.
     */
    private int currentIndex = -1;
    /**
     * Gap in milliseconds between one test finishing and the next being started.
     */
    private int delayMs = 150;
    private final Handler handler = new Handler();

    /**
     * Set only while the theme panel is shown by runThemeTest, and dropped again by clearTests and
     * onDestroy.
     */
    private TCWGTree themeTree = null;
    private ImageView buttonImage = null;
    private TextView messageView = null;

    /**
     * Null until onCreate calls createTests; runNextTest, scheduleNextTest and onResume do nothing
     * while it holds six or fewer tests.
     */
    private ArrayList<BaseTest> tests = null;

    /**
     * The four modes are compile-time constants, so they can serve as case labels in
     * setInterfaceMode, the button handler and onResume.
     */
    private final int MODE_START_TESTING = 0;
    private final int MODE_WAIT = 1;
    private final int MODE_START_CWG = 2;
    private final int MODE_EXIT = 3;

    private int interfaceMode = MODE_START_TESTING;

    /**
     * Stores the current version name under "tested-version" in the app's private preferences;
     * commit writes synchronously, and any failure is only printed, so the run still ends in
     * MODE_START_CWG.
     */
    private void saveTestedVersion() {
        final SharedPreferences.Editor editor;
        try {
            editor = getPrefs().edit();
            editor.putString("tested-version", AppConfig.VERSION_NAME);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Режим интерфейса
    private void setInterfaceMode(int value) {
        // Every mode hides the info panel and shows the button again, undoing what runThemeTest
        // hides and shows.
        log("setInterfaceMode: " + value, "");
        ViewUtils.setVisible(R.id.info, WelcomeTestsActivity.this, false, true);
        ViewUtils.setVisible(R.id.imgWelcomeButton, WelcomeTestsActivity.this, true, true);

        switch (value) {
            case MODE_START_TESTING:
                buttonImage.setImageResource(R.drawable.btn_start_testing);
                messageView.setText(R.string.start_testing_descr);
                break;

            case MODE_WAIT:
                buttonImage.setImageResource(R.drawable.btn_wait);
                messageView.setText(R.string.txt_wait);
                break;

            case MODE_START_CWG:
                buttonImage.setImageResource(R.drawable.btn_start_cwg);
                messageView.setText(R.string.start_carwebguru);
                break;

            case MODE_EXIT:
                buttonImage.setImageResource(R.drawable.btn_exit);
                messageView.setText(R.string.test_exit_descr);
                break;
        }

        // Stored even for a value outside the four cases, which then leaves the image and text as
        // they were; the button handler and onResume both read this field.
        interfaceMode = value;
    }

    // Запуск конкретного теста
    private void handleTestStart(BaseTest test) {
        // Called from the listener's onTestStarted; only the test with id 14 gets extra work here,
        // and every other id starts without any action from this activity.
        if (test == null) {
            return;
        }

        switch (test.getId()) {
            case 14: // themes
                runThemeTest(test);
                break;
        }
    }

    // Для отладки
    private void log(String message, String keys) {
        // The logcat output and the file output are controlled by separate flags, so either, both
        // or neither may be active.
        if (AppConfig.debug) Log.d("APP-" + this.getClass().getSimpleName(), message + " (keys: " + keys + ")");

        if (AppConfig.debugToFile)
            DebugLog.write("APP-" + this.getClass().getSimpleName() + ": " + message + " (keys: " + keys + ")");
    }

    /**
     * With resetOnly the list stays empty, so hasEnoughTests fails and any pending or later run
     * stops. Otherwise a fresh, unfinished list is built. Both paths cut the old tests' callbacks,
     * drop a pending next-test post and the theme panel, and reset currentIndex to -1.
     */
    private void clearTests(boolean resetOnly) {
        log("clearTestsResults", "test1");

        // With no list yet, nothing is reset, including currentIndex and the theme panel.
        if (tests == null) {
            return;
        }

        // Nulling each listener stops callbacks from tests that are being thrown away from
        // scheduling further runs against the new list.
        for (int i = 0; i < tests.size(); i++) {
            tests.get(i).reset();
            tests.get(i).listener = null;
        }
        handler.removeCallbacksAndMessages(null);

        if (adapter != null) {
            adapter.clear();
        }

        tests.clear();

        if (!resetOnly) {
            // createTests replaces the emptied list with new objects, so each rebuilt test starts
            // unfinished and runNextTest begins again at index 0.
            createTests();
        }

        ViewUtils.setVisible(R.id.imgWelcomeButton, WelcomeTestsActivity.this, true, true);
        ((ViewGroup) findViewById(R.id.info)).removeView(findViewById(R.id.cwgPanel));

        if (themeTree != null) {
            themeTree = null;
        }

        currentIndex = -1;
    }

    /**
     * The order of addTest calls is the run order, because runNextTest always picks the first
     * unfinished test. On API 23 and above 14 tests are added, otherwise 10; either count is above
     * the 5 that hasEnoughTests requires.
     */
    private void createTests() {
        log("createTests", "test1");
        if (tests != null) {
            tests.clear();
            tests = null;
        }

        tests = new ArrayList<BaseTest>();
        addTest(2);
        addTest(4);
        addTest(3);
        addTest(16);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            addTest(5);
            addTest(6);
            addTest(7);
            addTest(9);
        }

        addTest(10);
        addTest(11);
        addTest(12);
        addTest(13);
        addTest(15);
        // runNextTest treats id 1 as the end of the run and totals the results right after
        // executing it, so it is added last.
        addTest(1); // Финальный
    }

    /**
     * Maps a test id to a test class; an id with no case, such as 8, becomes a GenericTest. A test
     * whose constructor throws is left out, which shrinks the list and can drop it to the size
     * that hasEnoughTests rejects.
     */
    private void addTest(int id) {
        BaseTest test = null;
        try {
            switch (id) {
                case 9:
                    test = new ConnectivityTest(getApplicationContext(), WelcomeTestsActivity.this);
                    break;

                case 1:
                    test = new DisplayTest(getApplicationContext(), WelcomeTestsActivity.this);
                    break;

                case 2:
                    test = new NetworkTest(getApplicationContext(), WelcomeTestsActivity.this);
                    break;

                case 7:
                    test = new MemoryTest(getApplicationContext(), WelcomeTestsActivity.this);
                    break;

                case 4:
                    test = new TouchTest(getApplicationContext(), WelcomeTestsActivity.this);
                    break;

                case 11:
                    test = new BluetoothTest(getApplicationContext(), WelcomeTestsActivity.this);
                    break;

                case 14:
                    test = new ThemeAnimationTest(getApplicationContext(), WelcomeTestsActivity.this);
                    break;

                case 12:
                    test = new StorageTest(getApplicationContext(), WelcomeTestsActivity.this);
                    break;

                case 13:
                    test = new SoundTest(getApplicationContext(), WelcomeTestsActivity.this);
                    break;

                case 3:
                    test = new AudioOutputTest(getApplicationContext(), WelcomeTestsActivity.this);
                    break;

                case 10:
                    test = new LocationTest(getApplicationContext(), WelcomeTestsActivity.this);
                    break;

                case 6:
                    test = new GpsTest(getApplicationContext(), WelcomeTestsActivity.this);
                    break;

                case 15:
                    test = new SensorTest(getApplicationContext(), WelcomeTestsActivity.this);
                    break;

                case 5:
                    test = new CameraTest(getApplicationContext(), WelcomeTestsActivity.this);
                    break;

                case 16:
                    test = new PermissionTest(getApplicationContext(), WelcomeTestsActivity.this);
                    break;

                // Универсальный
                default:
                    test = new GenericTest(getApplicationContext(), WelcomeTestsActivity.this);
                    break;

            }
        } catch (Exception ex) {
            test = null;
            ex.printStackTrace();
        }

        // When tests is null nothing is added, so createTests must have created the list first.
        if ((tests != null) && (test != null)) {
            tests.add(test);
        }
    }

    /**
     * Shows the theme panel in place of the button, builds a theme tree in it, and then marks test
     * 14 as passed.
     */
    private void runThemeTest(BaseTest test) {
        ViewUtils.setVisible(R.id.imgWelcomeButton, WelcomeTestsActivity.this, false, true);
        ViewUtils.setVisible(R.id.info, WelcomeTestsActivity.this, true, true);
        RelativeLayout themePanel = findViewById(R.id.info);

        if (themePanel == null) {
            return;
        }

        if (test == null) {
            return;
        }

        try {
            // Inflated without a parent and added to the info layout below, so that clearTests can
            // remove a panel from that layout on the next reset.
            final View child = LayoutInflater.from(this).inflate(R.layout.test_theme_panel, null, false);

            if (child == null) {
                return;
            }

            themePanel.addView(child);
            themeTree = findViewById(R.id.skin);
            themeTree.clearItems();
            themeTree.setFonts("fonts/awg.ttf", "fonts/RobotoCondensedRegular.ttf");
            // Opaque white and opaque black in ARGB form.
            themeTree.setColors(0xffffffff,  0xff000000);
            themeTree.setVisibleItems(false, false, false);
            themeTree.setEnabledItems(false, false, false);

            new ThemeApplier(WelcomeTestsActivity.this, themeTree).apply();

            themeTree.finishBuild();
            themeTree.redraw();

            AppState.welcome.animationEnabled = false;

            // demo tree
            themeTree.setSkinLevel(1);
            // Sets level 1 and then level 2 on the tree for the demonstration.
            themeTree.setSkinLevel(2);

            // The result is recorded before startTest, so the row and the test's finished flag are
            // set even if the test itself reports nothing more.
            setTestResult(14, true, "Theme, Animation");

            // The next test is only posted with a delay, so startTest below still runs before it
            // on the main thread.
            scheduleNextTest();
            test.startTest(true);
        } catch (Exception e) {
            // error!
            e.printStackTrace();
            // Failures while building the panel become the test's error instead of reaching the
            // activity.
            test.setError("Create error: " + e.getMessage());
        }
    }

    // Запуск программы CarWebGuru после прохождения тестов
    private void runCarWebGuru() {
        log("runCarWebGuru", "test1");
        // The flag is cleared before MainActivity is started and finish() closes this screen;
        // onCreate sets the same flag to true.
        AppState.mainActivity.isActive = false;
        startActivity(new Intent(WelcomeTestsActivity.this, MainActivity.class));
        finish();
    }

    private boolean hasEnoughTests() {
        // Needs at least six tests; the list emptied by clearTests(true) fails this check, which
        // is how a cleared run stops.
        return tests != null && tests.size() > 5;
    }

    // Запуск тестов ..............................................................................
    private void runNextTest() {
        log("............................", "test1");

        // Refuses to run against a missing or cleared list, for example after onDestroy.
        if (!hasEnoughTests()) {
            return;
        }

        refreshList();

        if (tests == null) {
            return;
        }

        // Scans from the start for the first unfinished test, so tests finished through
        // setTestResult are skipped and a rebuilt list begins again at its first test. When every
        // test is finished, the method does nothing.
        for (int i = 0; i < tests.size(); i++) {
            final BaseTest test = tests.get(i);

            if (test != null) if (!test.isFinished()) {

                // A fresh listener is attached at each run; its finish callback records the result
                // and chains the next run, which keeps the sequence moving without a loop.
                test.listener = new BaseTest.TestListener() {
                    @Override
                    public void onTestAdded(BaseTest test) {
                        if (test != null) {
                            addTestItem(test.getId(), test.getMessage());
                        }
                    }

                    @Override
                    public void onTestFinished(BaseTest test) {
                        if (test != null) {
                            setTestResult(test.getId(), test.isPassed(), test.getDetails());
                        }
                        scheduleNextTest();
                    }

                    @Override
                    public void onTestStarted(BaseTest test) {
                        handleTestStart(test);
                    }
                };

                currentIndex = i;

                if (test != null) {
                    test.execute();

                    // The summary runs straight after execute returns, so it counts only the tests
                    // that are already marked finished at that moment.
                    if (test.getId() == 1) {
                        onAllTestsComplete();
                    }
                }

                // Only one test is started per call; the next one starts when this test's
                // onTestFinished posts another runNextTest.
                return;
            }
        }
    }

    private void scheduleNextTest() {
        if (!hasEnoughTests()) {
            return;
        }

        // currentIndex stays between -1 and one less than the list size, so for an intact list the
        // next run is always posted.
        if (currentIndex < tests.size()) {
            // The handler is bound to the main looper, so runNextTest runs there after delayMs,
            // unless clearTests drops the post first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runNextTest();
                }
            }, delayMs);
        }
    }

    /**
     * Выполняется после полной проверки по списку тестов
     */
    private void onAllTestsComplete() {
        int countPassed = 0;
        int countErrors = 0;

        log("allTestsComplete Version: 1.0", "test1");

        // Tests that are not finished count neither as passed nor as errors, so countErrors is
        // zero whenever no finished test has failed.
        for (int i = 0; i < tests.size(); i++) {
            final BaseTest test = tests.get(i);
            log(" > " + i + ". " + test.getName(), "test1");
            if (test.isFinished()) {
                if (test.isPassed()) {
                    countPassed++;
                } else {
                    countErrors++;
                }
            }
        }

        log("allTestsComplete, Passed: " + countPassed + ", Errors: " + countErrors, "test1");

        int mode = 0;
        // Example: with 9 passed and 1 failed, countErrors is 1, a row with id 0 reading "Found 1
        // error(s)" is added, and the button switches to exit.
        if (countErrors == 0) {
            // все тесты пройдены успешно
            mode = MODE_START_CWG; // переключаю кнопку управления

            // сохраняю флаг о том, что версия пройдена
            saveTestedVersion();

        } else {
            mode = MODE_EXIT; // присутствуют ошибки
            addTestItem(0, "Found " + countErrors + " error(s)");
        }

        setInterfaceMode(mode);
    }

    // Прочие настройки ...........................................................................
    private void refreshList() {
        // Nothing to refresh before createList has built the adapter.
        if (adapter == null) {
            return;
        }

        adapter.notifyDataSetChanged();
    }

    private void createList() {
        log("Create list for tests", "test1");
        listView = findViewById(R.id.list);
        // The adapter holds the visible rows, which tests add through addTestItem and update
        // through setTestResult.
        adapter = new TestListAdapter(this, listView);
    }

    // Кнопка запуска действий, в зависимости от режима работы
    private void setupButton() {
        buttonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no MODE_WAIT case, so clicks made while the tests are running are
                // ignored.
                switch (interfaceMode) {
                    case MODE_START_TESTING:
                        // The wait mode is set before the first run, so a pause and resume during
                        // the run continue it from onResume.
                        setInterfaceMode(MODE_WAIT);
                        runNextTest();
                        break;

                    case MODE_START_CWG:
                        runCarWebGuru();
                        break;

                    case MODE_EXIT:
                        finish();
                        break;
                }
            }
        });
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AppConfig.PREFS_NAME, MODE_PRIVATE);
    }

    // События
    public void addTestItem(int id, String message) {
        log("testAdd: " + id + " " + message, "test1");
        if (adapter != null) {
            adapter.addItem(id, message);
            refreshList();
        }
    }

    /**
     * Updates the row for the id and also marks every test with that id finished, with the details
     * as its success message or as its error; runNextTest then skips those tests.
     */
    public void setTestResult(int id, boolean result, String details) {
        log("testResult: " + id + " " + result + " " + details, "test1");
        if (adapter != null) {
            adapter.setResult(id, result, details);
            refreshList();
        }

        // Set message and status
        for (int i = 0; i < tests.size(); i++) {
            BaseTest test = tests.get(i);
            if (test.getId() == id) {
                if (result) {
                    test.setSuccessMessage(details);
                } else {
                    test.setError(details);
                }
                test.setFinished(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("onActivityResult onActivityResult:" + resultCode, "test1");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Set on creation and cleared by runCarWebGuru before it starts MainActivity.
        AppState.mainActivity.isActive = true;

        try {
            log("....................\nonCreate. Tests version: 1.0\n....................\n", "test1");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        buttonImage = findViewById(R.id.imgWelcomeButton);
        messageView = findViewById(R.id.lblMessage);

        setupButton();
        // The button handler is installed before the first mode is set, and the list is created
        // before the tests so that their rows have an adapter to go into.
        setInterfaceMode(MODE_START_TESTING);
        autoRun = true;

        createList();
        createTests();

        setTitle(AppConfig.APP_NAME + " " + AppConfig.VERSION_NAME);
    }

    @Override
    protected void onDestroy() {
        if (themeTree != null) {
            themeTree = null;
        }

        // Emptying the list cuts callbacks from running tests and drops any pending post of
        // runNextTest.
        clearTests(true);

        // clear the ALL items of this layout
        final ViewGroup body = findViewById(R.id.body);
        if (body != null) body.removeAllViews();

        AppState.welcome.isVisible = false;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        log("onPause", "test1");
        // With autoRun the whole run is rebuilt here, so work left half done when the screen goes
        // to the background starts again on resume.
        AppState.welcome.isVisible = false;

        if (autoRun) {
            clearTests(false);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("onResume", "test1");
        AppState.welcome.isVisible = true;

        // Если включено автоматическое тестирование
        if (autoRun) {
            // After onCreate this passes, because createTests has built at least ten tests.
            if (!hasEnoughTests()) {
                return;
            }

            // Example: a pause during the run rebuilds the list in onPause; on resume the mode is
            // still wait, so runNextTest starts the first test of the new list. In any other mode,
            // including after the run ended in start or exit, the button goes back to start
            // testing.
            if (interfaceMode == MODE_WAIT) {
                runNextTest();
            } else {
                setInterfaceMode(MODE_START_TESTING);
            }
        } else {
            // Without autoRun, no test is run here and the button offers to start the main app
            // straight away.
            setInterfaceMode(MODE_START_CWG);
        }
    }
}

/*
 * Template for device checks. Subclasses supply an id, name and display text and implement check,
 * while the base class makes the listener calls and keeps the result. The finished flag makes
 * onTestFinished fire once per run. reset clears the result and the flags so the same instance can
 * run again.
 */
package com.zenveno.carwebguru.tests.cases;

import android.app.Activity;
import android.content.Context;

/**
 * One device check of the welcome screen. execute() adds the test's row (onTestAdded), reports it
 * started (onTestStarted) and runs check(), which reports through setSuccessMessage or setError:
 * the first of these finishes the test and calls onTestFinished, later calls only update it.
 * startTest marks a test the screen runs itself (the theme preview) as running.
 */
public abstract class BaseTest {

    public interface TestListener {
        void onTestAdded(BaseTest test);

        void onTestFinished(BaseTest test);

        void onTestStarted(BaseTest test);
    }

    /**
     * Public and set after construction. Every use checks it for null, so a test without a
     * listener still runs and keeps its result.
     */
    public TestListener listener = null;

    protected final Context context;

    private final int id;
    private final String name;
    private final String message;
    private String details = "";
    private boolean passed = false;
    private boolean finished = false;
    private boolean started = false;

    protected BaseTest(Context context, Activity activity, int id, String name, String message) {
        this.context = context;
        this.id = id;
        this.name = name;
        this.message = message;
    }

    // The check itself: ends with setSuccessMessage or setError (ThemeAnimationTest leaves that to
    // the screen).
    protected abstract void check() throws Exception;

    public void execute() {
        if (listener != null) listener.onTestAdded(this);
        if (listener != null) listener.onTestStarted(this);

        try {
            // check runs synchronously on the caller's thread. A check that reports later has to
            // call setSuccessMessage or setError itself.
            check();
        } catch (Exception e) {
            // Any exception becomes a failure with the test name as prefix, for example "Camera: "
            // followed by the exception message. If check had already reported, this overwrites
            // passed and details without a second onTestFinished.
            setError(name + ": " + e.getMessage());
        }
    }

    public void reset() {
        details = "";
        passed = false;
        finished = false;
        started = false;
    }

    public void setSuccessMessage(String details) {
        setResult(true, details);
    }

    public void setError(String details) {
        setResult(false, details);
    }

    /**
     * setSuccessMessage followed by setError leaves the test failed, but the listener was told
     * only once, at the success.
     */
    private void setResult(boolean passed, String details) {
        this.passed = passed;
        this.details = details;

        if (!finished) {
            finished = true;
            if (listener != null) listener.onTestFinished(this);
        }
    }

    /**
     * Only sets the started flag; no listener call is made.
     */
    public void startTest(boolean started) {
        this.started = started;
    }

    /**
     * Setting finished to true in advance suppresses onTestFinished on the next result, and
     * setting it back to false lets it fire again.
     */
    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public boolean isPassed() {
        return passed;
    }

    public boolean isFinished() {
        return finished;
    }
}

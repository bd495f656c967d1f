/*
 * One Runnable reposts itself while running: every run is a frame, and a tick fires when at least
 * a second of uptime has passed since the last one. A tick can therefore come up to one interval
 * late, but never twice in one frame. Listener fields are copied to locals before each call, and
 * running is checked again afterwards, so a listener that calls stop() or destroy() ends the loop
 * cleanly.
 */
package com.zenveno.carwebguru;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A repeating timer on the main thread. Every interval it calls frameListener.onFrame. Once a
 * second it calls tickListener.onTickLocation, then onTickDb on every DB_TICKS-th second and
 * onTickIdle on the others. stop() pauses the timer (start() goes on counting), destroy() ends it.
 */
public class LoopTimer {

    public interface OnFrameListener {
        void onFrame(int counter);
    }

    public interface OnTickListener {
        void onTickLocation(int counter);

        void onTickDb(int counter);

        void onTickIdle(int counter);
    }

    public interface OnStateListener {
        void onStart(int counter);

        void onStop(int counter);

        void onPause(int counter);
    }

    static final int TICK_MS = 1000;
    static final int DB_TICKS = 5;

    public OnFrameListener frameListener = null;
    public OnTickListener tickListener = null;
    public OnStateListener stateListener = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At the default 250 ms, each one-second tick spans about four frames; a new interval takes
     * effect from the next repost.
     */
    private int interval = 250;
    private boolean running = false;
    private int frames = 0;
    private int ticks = 0;
    /**
     * start() resets this, so the first tick after a start comes a full second later rather than
     * at once.
     */
    private long lastTick = 0;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            frames++;
            OnFrameListener onFrame = frameListener;
            if (onFrame != null) onFrame.onFrame(frames);

            long now = SystemClock.uptimeMillis();
            // The frame listener may have stopped the timer, which is why running is tested again
            // before ticking.
            if (running && now - lastTick >= TICK_MS) {
                lastTick = now;
                ticks++;
                OnTickListener onTick = tickListener;
                if (onTick != null) {
                    onTick.onTickLocation(ticks);
                    // With DB_TICKS at 5, ticks 5 and 10 go to onTickDb and ticks 1 to 4 and 6 to
                    // 9 go to onTickIdle.
                    if (ticks % DB_TICKS == 0) onTick.onTickDb(ticks);
                    else onTick.onTickIdle(ticks);
                }
            }
            if (running) handler.postDelayed(this, interval);
        }
    };

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void start() {
        if (running) return;
        running = true;
        lastTick = SystemClock.uptimeMillis();
        handler.postDelayed(frame, interval);
        // After stop() and start() the tick count carries on, so the listener sees the count it
        // last stopped at.
        if (stateListener != null) stateListener.onStart(ticks);
    }

    public void stop() {
        if (!running) return;
        running = false;
        handler.removeCallbacks(frame);
        if (stateListener != null) stateListener.onPause(ticks);
    }

    /**
     * Unlike stop(), this runs even when not running, so onStop fires even on a timer that never
     * started.
     */
    public void destroy() {
        running = false;
        handler.removeCallbacks(frame);
        if (stateListener != null) stateListener.onStop(ticks);
        // The listeners are cleared, so after destroy() they must be set again before a new
        // start(), which counts from 1 again.
        frameListener = null;
        tickListener = null;
        stateListener = null;
        frames = 0;
        ticks = 0;
    }
}

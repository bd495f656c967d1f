/*
 * Raises a tree's alpha from 0 to 1 in twelve steps, one every 20 ms, posted on a main-looper
 * Handler, and then calls the callback. Only the one step runnable is ever posted, and start()
 * resets the frame counter before posting it.
 */
package com.zenveno.carwebguru.cwgtree;

import android.os.Handler;
import android.os.Looper;

import com.zenveno.carwebguru.AppState;

/**
 * Fades a tree in, frame by frame, when AppState.welcome.animationEnabled is set, and then calls
 * the callback on the main looper. The callback is always called after start() has returned, so
 * it may be set after start().
 */
public class TreeAnimator {

    public interface AnimationCallback {
        void onAnimationComplete();
    }

    private static final int FRAMES = 12;
    private static final int FRAME_MS = 20;

    public AnimationCallback callback = null;

    private final TCWGTree tree;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int frame = FRAMES;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // Frame counts up from 0 to FRAMES. For example, step 6 sets alpha to 6/12 = 0.5. Once
            // frame equals FRAMES the runnable stops reposting itself and only calls the callback.
            if (frame < FRAMES) {
                frame++;
                tree.setAlpha(frame / (float) FRAMES);
                handler.postDelayed(this, FRAME_MS);
                return;
            }
            if (callback != null) callback.onAnimationComplete();
        }
    };

    public TreeAnimator(TCWGTree tree) {
        this.tree = tree;
    }

    public void start() {
        // Dropping a pending step first means that calling start() again during a fade restarts
        // it, instead of running two chains that both advance frame.
        handler.removeCallbacks(step);
        if (AppState.welcome.animationEnabled) {
            frame = 0;
            tree.setAlpha(0);
        } else {
            // With animation off, the first posted step finds frame already at FRAMES and goes
            // straight to the callback.
            frame = FRAMES;
            tree.setAlpha(1);
        }
        handler.post(step);
    }
}

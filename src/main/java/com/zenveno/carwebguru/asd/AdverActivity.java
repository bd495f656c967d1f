/*
 * An Android screen whose buttons request Appodeal interstitial and rewarded video ads. Each
 * request shows a progress indicator, initializes the SDK for that ad type if needed, and
 * registers callbacks. It then shows an ad that is already cached, or sets pendingShow so the
 * matching loaded callback shows it later. The pendingShow flag is shared by both ad flows and is
 * reset at the start of each request.
 */
package com.zenveno.carwebguru.asd;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AppodealRequestCallbacks;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.zenveno.carwebguru.R;
import com.zenveno.carwebguru.modules.activities.BaseActivity;

import com.zenveno.carwebguru.AppConfig;

public class AdverActivity extends BaseActivity {

    /**
     * True while a request is waiting for its ad to finish loading. The loaded callback reads it
     * to decide whether to show the ad, and clears it.
     */
    private boolean pendingShow = false;
    /**
     * Log label found in setupListeners; a long click on it clears its text.
     */
    TextView logView;

    private void setupListeners() {
        final Button btnAdmobInterstitial = findViewById(R.id.btnAdmobInterstitial);
        btnAdmobInterstitial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        final Button btnAppodealInterstitial = findViewById(R.id.btnAppodealInterstitial);
        btnAppodealInterstitial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadInterstitial();
            }
        });

        final Button btnAppodealVideo = findViewById(R.id.btnAppodealVideo);
        btnAppodealVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRewardedVideo();
            }
        });

        final Button btnStartapp = findViewById(R.id.btnStartapp);
        btnStartapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // log: long click - clear log
        logView = findViewById(R.id.lblLog);
        // Returning true marks the long click as consumed.
        logView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                logView.setText("");
                return true;
            }
        });

    }

    // logging is disabled
    private void log(String s)
    {

    }

    /**
     * Shows or hides the progressAds view through BaseActivity's setViewVisible. It is set true at
     * the start of each request and false when an ad is shown or the flow ends.
     */
    private void setProgressVisible(boolean visible)
    {
        log("setWaitAds: " + visible);
        setViewVisible(R.id.progressAds, visible);
    }

    /**
     * Hides the progress indicator and opens a dialog. Only the rewarded flow calls it, when a
     * cached video's show call returns false.
     */
    private void showLoadFailure()
    {
        setProgressVisible(false);
        showMessageDialog("Ads not loaded", "Can not load ads", true, null);
    }

    /**
     * Starts an interstitial request. The ad is either shown at once or deferred to
     * onInterstitialLoaded through pendingShow.
     */
    private void loadInterstitial()
    {
        setProgressVisible(true);

        // Initializes only when interstitials are not yet set up, passing the user's consent from
        // AppConfig.
        if (!Appodeal.isInitialized(Appodeal.INTERSTITIAL)) {
            log(" > Appodeal.initialize - INTERSTITIAL");
            Appodeal.initialize(this, "YOUR_APPODEAL_APP_KEY", Appodeal.INTERSTITIAL, AppConfig.getInstance(this).getConsent());
        }

        log(" > init real ads mode");

        // R E Q U E S T s
        Appodeal.setRequestCallbacks(new AppodealRequestCallbacks() {
            @Override
            public void onClick(int i, String s) {
                log("onClick: " + s);
            }

            @Override
            public void onImpression(int i, String s) {
                log("onImpression: " + s);
            }

            @Override
            public void onRequestFinish(int i, String s, boolean b) {
                log("onRequestFinish: " + s + ", b: " + b);
            }

            @Override
            public void onRequestStart(int i, String s, String s1) {
                log("onRequestStart s:" + s + ", s1: " + s1);
            }

            @Override
            public void onWaterfallFinish(int i, boolean b) {
                log("onWaterfallFinish: " + b);
            }

            @Override
            public void onWaterfallStart(int i) {
                log("onWaterfallStart: " + i);
            }
        });

        // I N T E R S T I T I A L
        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
            @Override
            public void onInterstitialLoaded(boolean b) {
                log("onInterstitialLoaded isPrecache: " + b);
                // Shows the ad only if a request is waiting. The flag is cleared either way, so a
                // later background load does not pop up an ad the user did not ask for.
                if (pendingShow) showInterstitial();
                pendingShow = false;
            }

            @Override
            public void onInterstitialClicked() {
                log("onInterstitialClicked");
            }

            @Override
            public void onInterstitialClosed() {
                log("onInterstitialClosed");
                // Closing, failing to load and failing to show all end the flow, so each one hides
                // the progress indicator.
                setProgressVisible(false);
            }

            @Override
            public void onInterstitialExpired() {
                log("onInterstitialExpired");
            }

            @Override
            public void onInterstitialFailedToLoad() {
                log("onInterstitialFailedToLoad");
                setProgressVisible(false);
            }

            @Override
            public void onInterstitialShowFailed() {
                log("onInterstitialShowFailed");
                setProgressVisible(false);
            }

            @Override
            public void onInterstitialShown() {
                log("onInterstitialShown");
            }
        });

        logAdStatus();

        // Cleared before the cache check so a flag left from an earlier request cannot trigger a
        // second show.
        pendingShow = false;

        // If an interstitial is already cached, it is shown now. Otherwise the progress indicator
        // stays visible until onInterstitialLoaded shows the ad.
        if(Appodeal.isLoaded(Appodeal.INTERSTITIAL)){
            log("ads loaded, show");
            showInterstitial();
        }else{
            log("ads not loaded, wait loading");
            pendingShow = true;
        }

    }

    /**
     * Hides the progress indicator before handing the screen to the SDK. The result of show is not
     * checked here.
     */
    private void showInterstitial()
    {
        setProgressVisible(false);
        Appodeal.show(this, Appodeal.INTERSTITIAL);
    }

    /**
     * Starts a rewarded video request, following the same initialize, register, then check-cache
     * order as loadInterstitial.
     */
    private void loadRewardedVideo()
    {
        setProgressVisible(true);

        if (!Appodeal.isInitialized(Appodeal.REWARDED_VIDEO)) {
            log(" > Appodeal.initialize - REWARDED_VIDEO");
            Appodeal.initialize(this, "YOUR_APPODEAL_APP_KEY", Appodeal.REWARDED_VIDEO, AppConfig.getInstance(this).getConsent());
        }

        log(" > init real ads mode");

        // R E W A R D E D   V I D E O
        Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
            @Override
            public void onRewardedVideoLoaded(boolean b) {
                // Any rewarded load hides the progress indicator, even when no request is waiting
                // for it.
                setProgressVisible(false);
                log("onRewardedVideoLoaded");
                // The flag is cleared before showing, so a repeated load callback cannot show the
                // video twice.
                if (pendingShow) {
                    pendingShow = false;
                    showRewardedVideo();
                }
            }

            @Override
            public void onRewardedVideoFailedToLoad() {
                log("onRewardedVideoFailedToLoad");
            }

            @Override
            public void onRewardedVideoShown() {
                log("onRewardedVideoShown");
            }

            @Override
            public void onRewardedVideoShowFailed() {
                log("onRewardedVideoShowFailed");
            }

            @Override
            public void onRewardedVideoFinished(double v, String s) {
                log("onRewardedVideoFinished");
            }

            @Override
            public void onRewardedVideoClosed(boolean b) {
                log("onRewardedVideoClosed");
            }

            @Override
            public void onRewardedVideoExpired() {
                log("onRewardedVideoExpired");
            }

            @Override
            public void onRewardedVideoClicked() {
                log("onRewardedVideoClicked");
            }
        });

        // Reset for the same reason as in loadInterstitial.
        pendingShow = false;

        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            // A cached video whose show call returns false ends in the failure dialog.
            if(showRewardedVideo()){
                log("video shower");
            }else{
                log("video not shower");
                showLoadFailure();
            }
        }else{
            // No video is cached, so the progress indicator stays visible until
            // onRewardedVideoLoaded shows the video.
            pendingShow = true;
        }

    }

    /**
     * Returns Appodeal.show's result: true if the SDK accepted the show request.
     */
    private boolean showRewardedVideo()
    {
        setProgressVisible(false);
        return Appodeal.show(this, Appodeal.REWARDED_VIDEO);
    }

    /**
     * Logs the SDK's initialization, auto-cache, loaded and precache state for interstitials, plus
     * whether a banner is loaded. It is called after the interstitial callbacks are registered.
     */
    public void logAdStatus()
    {
        // check appodeal status
        log("Appodeal(ads2), isInitialized(INTERSTITIAL): " + Appodeal.isInitialized(Appodeal.INTERSTITIAL));
        log("Appodeal(ads2), isAutoCacheEnabled(INTERSTITIAL): " + Appodeal.isAutoCacheEnabled(Appodeal.INTERSTITIAL));
        log("Appodeal(ads2), isLoaded(INTERSTITIAL): " + Appodeal.isLoaded(Appodeal.INTERSTITIAL));
        log("Appodeal(ads2), isLoaded(BANNER): " + Appodeal.isLoaded(Appodeal.BANNER));
        log("Appodeal(ads2), isPrecache(INTERSTITIAL): " + Appodeal.isPrecache(Appodeal.INTERSTITIAL));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adver);

        // The buttons and the log label are looked up here, so this must run after setContentView
        // has inflated the layout.
        setupListeners();

        // The progress indicator starts hidden until a button starts a request.
        setProgressVisible(false);
    }

    @Override
    protected void onDestroy() {
        log("onDestroy");

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        log("onStop");

        super.onStop();
    }


}

/*
 * Stand-in for the Appodeal ad SDK, which is not served to this build and whose ad service is not
 * rebuilt. Just the members the app calls: after initialize, an ad of each given type counts as
 * loaded, reported through the callbacks posted on the main looper; show() reports the ad shown
 * and then closed, returns true, and (auto-cache) loads the next one.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Appodeal {

    public static final int INTERSTITIAL = 1;
    public static final int BANNER = 4;
    public static final int REWARDED_VIDEO = 128;

    private static int initialized = 0;
    private static int loaded = 0;
    private static AppodealRequestCallbacks requestCallbacks;
    private static InterstitialCallbacks interstitialCallbacks;
    private static RewardedVideoCallbacks rewardedVideoCallbacks;

    /**
     * The app key and consent flag are ignored and nothing is fetched; the real SDK needs the key
     * to start its ad networks.
     */
    public static void initialize(Activity activity, String appKey, int adTypes, boolean consent) {
        initialized |= adTypes;
        load(adTypes);
    }

    public static boolean isInitialized(int adType) {
        return (initialized & adType) != 0;
    }

    public static boolean isLoaded(int adType) {
        return (loaded & adType) != 0;
    }

    public static boolean isAutoCacheEnabled(int adType) {
        return true;
    }

    public static boolean isPrecache(int adType) {
        return false;
    }

    public static void setRequestCallbacks(AppodealRequestCallbacks callbacks) {
        requestCallbacks = callbacks;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedVideoCallbacks = callbacks;
    }

    /**
     * No ad is displayed: the shown and closed callbacks both run before show returns, unlike the
     * real SDK.
     */
    public static boolean show(Activity activity, int adType) {
        if (!isLoaded(adType)) return false;
        loaded &= ~adType;
        if (adType == INTERSTITIAL && interstitialCallbacks != null) {
            interstitialCallbacks.onInterstitialShown();
            interstitialCallbacks.onInterstitialClosed();
        }
        if (adType == REWARDED_VIDEO && rewardedVideoCallbacks != null) {
            rewardedVideoCallbacks.onRewardedVideoShown();
            rewardedVideoCallbacks.onRewardedVideoClosed(false);
        }
        load(adType);
        return true;
    }

    private static void load(final int adTypes) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded |= adTypes;
                if (requestCallbacks != null) requestCallbacks.onRequestFinish(adTypes, "stand-in", true);
                if ((adTypes & INTERSTITIAL) != 0 && interstitialCallbacks != null) interstitialCallbacks.onInterstitialLoaded(false);
                if ((adTypes & REWARDED_VIDEO) != 0 && rewardedVideoCallbacks != null) rewardedVideoCallbacks.onRewardedVideoLoaded(false);
            }
        });
    }
}

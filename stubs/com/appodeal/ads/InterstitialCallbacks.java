/* Stand-in for the Appodeal ad SDK (not served to this build): see Appodeal. */
package com.appodeal.ads;

public interface InterstitialCallbacks {
    void onInterstitialLoaded(boolean isPrecache);

    void onInterstitialClicked();

    void onInterstitialClosed();

    void onInterstitialExpired();

    void onInterstitialFailedToLoad();

    void onInterstitialShowFailed();

    void onInterstitialShown();
}

/* Stand-in for the Appodeal ad SDK (not served to this build): see Appodeal. */
package com.appodeal.ads;

public interface AppodealRequestCallbacks {
    void onClick(int adType, String network);

    void onImpression(int adType, String network);

    void onRequestFinish(int adType, String network, boolean loaded);

    void onRequestStart(int adType, String network, String unitId);

    void onWaterfallFinish(int adType, boolean loaded);

    void onWaterfallStart(int adType);
}

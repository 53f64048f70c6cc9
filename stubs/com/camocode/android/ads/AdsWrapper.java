/*
 * Stand-in for the ad library: it shows no ads. Only the members this project calls are here;
 * the life-cycle calls do nothing, and with no end ad to show the listener is called at once.
 */
package com.camocode.android.ads;

import android.app.Activity;

public class AdsWrapper {

    public static void init(Activity activity) {
    }

    public static void loadInterstitial(Activity activity) {
    }

    public static void loadInterstitialEnd(Activity activity, EndAdListener listener) {
        listener.onClick();
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}

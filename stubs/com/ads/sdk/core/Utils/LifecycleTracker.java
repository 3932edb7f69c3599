/*
 * Stand-in for the ad SDK's lifecycle tracker (ads are not rebuilt here): it does nothing.
 */
package com.ads.sdk.core.Utils;

import android.app.Activity;

public class LifecycleTracker {

    public static void onCreate(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}

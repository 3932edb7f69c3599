/*
 * Stand-in for the ad SDK's banner (ads are not rebuilt here): a plain empty view that keeps the
 * banner's place in the layout.
 */
package com.ads.sdk.core.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TMBannerAdView extends View {

    public TMBannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}

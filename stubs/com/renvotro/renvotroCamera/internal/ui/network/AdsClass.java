package com.renvotro.renvotroCamera.internal.ui.network;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this source: it loads and shows no ad.
 */
public class AdsClass {

    public AdsClass(Context context) {
    }

    public void loadFacebookFullscreenAds() {
    }

    public void showFbInterstitial() {
    }

    public void loadFacebookNativeAd(LinearLayout adLayout) {
    }
}

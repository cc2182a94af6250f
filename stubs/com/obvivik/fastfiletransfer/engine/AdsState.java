// Stand-in for the app's ads facade over Google Mobile Ads, which no registry here serves.
// There is no ad network behind it: banners stay empty and no interstitial is shown.
package com.obvivik.fastfiletransfer.engine;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

/**
 * Ads on or off for the whole process; the last banner created is hidden when ads go off.
 */
public class AdsState {

    private static boolean adsEnabled = true;
    private static AdView adView;
    private static int interstitialRequests;

    public static void init(Context context) {
    }

    /**
     * Adds an (empty) banner to the container, or returns null while ads are off. The unit id and
     * the banner size choice go nowhere, as there is no ad to load.
     */
    public static AdView createAdView(FrameLayout container, String adUnitId, boolean smartBanner) {
        if (!adsEnabled)
            return null;
        adView = new AdView(container.getContext());
        container.addView(adView);
        return adView;
    }

    public static void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
        if (!enabled && adView != null)
            adView.setVisibility(View.GONE);
    }

    /**
     * There is no interstitial to show: onClosed runs at once.
     */
    public static void showAd(Activity activity, Runnable onClosed) {
        interstitialRequests++;
        if (onClosed != null)
            onClosed.run();
    }

    /** For tests only: how many times the app has asked for an interstitial. */
    public static int interstitialRequestsForTest() {
        return interstitialRequests;
    }
}

// Stand-in for the AppLovin MAX SDK (not served from Maven Central): no ad ever fills.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /** Every load reports no fill to the listener. */
    public void loadAd() {
        if (listener != null) {
            listener.onAdLoadFailed(adUnitId, new MaxError() {
            });
        }
    }

    /**
     * Always false; in the SDK it turns true after a successful load.
     */
    public boolean isReady() {
        return false;
    }

    public void showAd() {
    }
}

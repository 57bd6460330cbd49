// Stand-in for the AppLovin MAX SDK (not served from Maven Central): no ad ever fills.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.widget.FrameLayout;

/** A banner that never fills: it stays an empty view. */
public class MaxAdView extends FrameLayout {
    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
    }

    /**
     * Does nothing; the SDK's loadAd requests a banner.
     */
    public void loadAd() {
    }
}

// Stand-in for the Unity Ads SDK (not served from Maven Central): no ad is ever ready.
package com.unity3d.services.banners;

import android.app.Activity;
import android.widget.FrameLayout;

/** A banner that never fills: it stays an empty view. */
public class BannerView extends FrameLayout {
    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
    }

    /**
     * Does nothing; the SDK's load requests a banner.
     */
    public void load() {
    }
}

/*
 * Adds one banner ad to the current screen, picking the network from Config.AD_TYPE and doing
 * nothing when banners are off. Each call creates a new banner view and appends it to the layout's
 * banner_ad_view container.
 */
package com.dradavia.wallpaper.utilities;

import android.app.Activity;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
import com.dradavia.wallpaper.R;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.startapp.sdk.ads.banner.Banner;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

public class Ads {

    private final Activity activity;

    public Ads(Activity activity) {
        this.activity = activity;
    }

    /** Puts the configured network's banner into the screen's banner container. */
    public void loadBanner(boolean isBannerEnabled) {
        if (!isBannerEnabled || !Config.AD_STATUS.equals("on")) {
            return;
        }
        // The calling activity's layout must contain banner_ad_view. Every call adds another
        // child, so calling twice shows two banners.
        ViewGroup container = activity.findViewById(R.id.banner_ad_view);
        if (Config.AD_TYPE.equals("admob")) {
            AdView adView = new AdView(activity);
            adView.setAdUnitId(Config.ADMOB_BANNER_UNIT_ID);
            adView.setAdSize(AdSize.BANNER);
            container.addView(adView);
            adView.loadAd(Tools.getAdRequest(activity));
        } else if (Config.AD_TYPE.equals("applovin")) {
            MaxAdView maxAdView = new MaxAdView(Config.APPLOVIN_BANNER_UNIT_ID, activity);
            container.addView(maxAdView);
            maxAdView.loadAd();
        } else if (Config.AD_TYPE.equals("startapp")) {
            container.addView(new Banner(activity));
        } else {
            // Any AD_TYPE besides the three names above, "unity" for example, takes this branch.
            BannerView bannerView = new BannerView(activity, Config.UNITY_BANNER_PLACEMENT_ID, new UnityBannerSize(320, 50));
            container.addView(bannerView);
            bannerView.load();
        }
    }
}

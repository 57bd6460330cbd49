/*
 * Holds the ad settings as public static fields that any code may reassign while the app runs. Ads
 * reads AD_STATUS and AD_TYPE on every loadBanner call, so a change applies to the next banner
 * loaded.
 */
package com.dradavia.wallpaper.utilities;

public class Config {

    // "on" shows ads, anything else turns them off.
    public static String AD_STATUS = "on";
    // "admob", "applovin" or "startapp"; any other value means Unity Ads.
    public static String AD_TYPE = "admob";

    /**
     * These IDs are passed unchanged to each network's SDK; Ads reads the banner ones.
     */
    public static String ADMOB_BANNER_UNIT_ID = "admob-banner-unit";
    public static String ADMOB_INTERSTITIAL_UNIT_ID = "admob-interstitial-unit";
    public static String APPLOVIN_BANNER_UNIT_ID = "applovin-banner-unit";
    public static String APPLOVIN_INTERSTITIAL_UNIT_ID = "applovin-interstitial-unit";
    public static String UNITY_BANNER_PLACEMENT_ID = "Banner_Android";
    public static String UNITY_INTERSTITIAL_PLACEMENT_ID = "Interstitial_Android";

    public static boolean INTERSTITIAL_ON_SET_WALLPAPER = true;
    public static boolean INTERSTITIAL_ON_IMAGE_SLIDER = true;
    public static boolean BANNER_ON_IMAGE_SLIDER = true;
}

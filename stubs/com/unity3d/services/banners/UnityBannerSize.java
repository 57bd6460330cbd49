// Stand-in for the Unity Ads SDK (not served from Maven Central): no ad is ever ready.
package com.unity3d.services.banners;

public class UnityBannerSize {
    /**
     * Discards both; the SDK keeps them for getWidth and getHeight.
     */
    public UnityBannerSize(int width, int height) {
    }
}

// Stand-in for the Unity Ads SDK (not served from Maven Central): no ad is ever ready.
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds {
    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    /**
     * Only NOT_READY; the SDK's enum lists more errors.
     */
    public enum UnityAdsShowError { NOT_READY }

    public static boolean isReady(String placementId) {
        return false;
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "No ad is ready");
    }
}

// Stand-in for the Start.io (StartApp) SDK (not served from Maven Central): no ad ever fills.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppAd {
    public StartAppAd(Context context) {
    }

    /** No ad is ever loaded, so nothing is shown. */
    public boolean showAd() {
        return false;
    }
}

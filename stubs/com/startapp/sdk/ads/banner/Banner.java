// Stand-in for the Start.io (StartApp) SDK (not served from Maven Central): no ad ever fills.
package com.startapp.sdk.ads.banner;

import android.app.Activity;
import android.widget.FrameLayout;

/** A banner that never fills: it stays an empty view. */
public class Banner extends FrameLayout {
    public Banner(Activity activity) {
        super(activity);
    }
}

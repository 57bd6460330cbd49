// Stand-in for the Google Mobile Ads SDK (not served from Maven Central): no ad ever fills.
package com.google.android.gms.ads.initialization;

/**
 * A class here; the SDK's InitializationStatus is an interface.
 */
public class InitializationStatus {
}

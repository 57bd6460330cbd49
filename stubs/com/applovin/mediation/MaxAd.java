// Stand-in for the AppLovin MAX SDK (not served from Maven Central): no ad ever fills.
package com.applovin.mediation;

/**
 * The AppLovin MaxAd declares getters such as getAdUnitId; this declares none.
 */
public interface MaxAd {
}

// Stand-in for the Google Mobile Ads SDK, which is not served here; there is no ad network.
// Only the members the app calls.
package com.google.android.gms.ads;

/**
 * Why a banner request failed.
 */
public final class LoadAdError {
}

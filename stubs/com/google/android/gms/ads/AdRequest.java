// Stand-in for the Google Mobile Ads SDK, which is not served here; there is no ad network.
// Only the members the app calls.
package com.google.android.gms.ads;

/**
 * An empty banner request.
 */
public final class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

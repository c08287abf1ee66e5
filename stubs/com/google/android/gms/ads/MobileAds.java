// Stand-in for the Google Mobile Ads SDK, which is not served here; there is no ad network.
// Only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * initialize reports completion at once; there is nothing to set up.
 */
public final class MobileAds {

    /**
     * Calls back at once and synchronously here; the real SDK initializes asynchronously.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            listener.onInitializationComplete(new InitializationStatus() {
            });
        }
    }
}

// Stand-in for the Google Mobile Ads SDK, which is not served here; there is no ad network, so
// every request fails. Only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Banner view that never shows an ad: loadAd reports a failure to the listener at once.
 */
public final class AdView extends View {
    public AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Fails every request at once here; the real AdView loads asynchronously and may succeed.
     */
    public void loadAd(AdRequest request) {
        if (listener != null) {
            listener.onAdFailedToLoad(new LoadAdError());
        }
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}

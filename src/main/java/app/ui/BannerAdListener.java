/*
 * Reacts only to banner load failures: it hides the banner and all own ad views, then shows the
 * own ad that tryShowCachedAd last filled and restarts its rotation, or shows the banner again
 * when no own ad is available. Other ad events are ignored.
 */
package app.ui;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public final class BannerAdListener extends AdListener {
    public final AdBannerActivity activity;

    public BannerAdListener(AdBannerActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onAdLoaded() {
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        // adType tells which own ad was last filled: 2 GIF, 1 image, anything else none.
        final int localAdType = activity.adType;

        if (!activity.isFinishing()) {

            if (activity.adView != null) activity.adView.setVisibility(View.GONE);
            if (activity.adImage != null) activity.adImage.setVisibility(View.INVISIBLE);
            if (activity.adGif != null) activity.adGif.setVisibility(View.GONE);
            if (activity.adText != null) activity.adText.setVisibility(View.GONE);

            switch (localAdType) {

                // Cases fall through when their view is missing: with adType 2 but no adGif the
                // image is tried, and without that the banner is shown again.
                case 2:
                    if (activity.adGif != null) {
                        activity.adGif.setVisibility(View.VISIBLE);
                        if (activity.adText != null) activity.adText.setVisibility(View.VISIBLE);
                        activity.scheduleRefresh();
                        break;
                    }
                case 1:
                    if (activity.adImage != null) {
                        activity.adImage.setVisibility(View.VISIBLE);
                        if (activity.adText != null) activity.adText.setVisibility(View.VISIBLE);
                        activity.scheduleRefresh();
                        break;
                    }
                default:
                    if (activity.adView != null) activity.adView.setVisibility(View.VISIBLE);

            }

        }

    }

    @Override
    public final void onAdOpened() {
    }

    @Override
    public final void onAdClicked() {
    }

    @Override
    public final void onAdClosed() {
    }
}

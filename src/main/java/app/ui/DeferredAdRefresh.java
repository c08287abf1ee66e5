/*
 * Runs after a downloaded ad file is written and redraws the own ad, but only for the batch's
 * final pair and when adImage exists.
 */
package app.ui;

public final class DeferredAdRefresh implements Runnable {

    public final AdBannerActivity activity;
    public final boolean isLast;

    public DeferredAdRefresh(AdBannerActivity activity, boolean isLast) {
        super();
        this.activity = activity;
        this.isLast = isLast;
    }

    @Override
    public final void run() {
        if (activity.adImage != null && isLast) activity.showNextAd();
    }
}

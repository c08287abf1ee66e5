/*
 * Opens the link stored in the image ad view's tag when it is clicked, through
 * AdBannerActivity.openAdLink.
 */
package app.ui;

import android.view.View;

public final class ImageAdClickListener implements View.OnClickListener {

    public final AdBannerActivity activity;

    public ImageAdClickListener(AdBannerActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        AdBannerActivity.openAdLink(activity, v);
    }
}

/*
 * Opens the link stored in the GIF ad view's tag when it is clicked, through
 * AdBannerActivity.openAdLink.
 */
package app.ui;

import android.view.View;

public final class GifAdClickListener implements View.OnClickListener {

    public final AdBannerActivity activity;

    public GifAdClickListener(AdBannerActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        AdBannerActivity.openAdLink(activity, v);
    }
}

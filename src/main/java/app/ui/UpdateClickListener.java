/*
 * Sends a click on the update button to the stored activity's rateApp method.
 */
package app.ui;

import android.view.View;

public final class UpdateClickListener implements View.OnClickListener {

    public final AdBannerActivity activity;

    public UpdateClickListener(AdBannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.rateApp();
    }
}

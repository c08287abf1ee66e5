/*
 * Dialog button handler that forwards any click to rateApp on the stored activity.
 */
package app.ui;

import android.content.DialogInterface;

import com.blogspot.fentaro.familytree.MainActivity;

/**
 * This dialog button also calls rateApp. It takes a MainActivity and stores it as
 * AdBannerActivity.
 */
public final class RateClickListener implements DialogInterface.OnClickListener {

    public final AdBannerActivity activity;

    public RateClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Neither dialog nor which is read, so every button wired to this listener rates.
        activity.rateApp();
    }
}

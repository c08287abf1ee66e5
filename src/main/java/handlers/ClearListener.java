/*
 * View click handler that hands the whole job to MainActivity by calling setPopupVisible with
 * false.
 */
package handlers;

import android.view.View;

import com.blogspot.fentaro.familytree.MainActivity;

/**
 * Clears the selection and hides the bar.
 */
public final class ClearListener implements View.OnClickListener {
    public final MainActivity activity;

    public ClearListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.setPopupVisible(false);
    }
}

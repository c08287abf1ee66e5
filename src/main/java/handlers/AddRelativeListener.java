/*
 * Click handler that changes MainActivity.mode and then refreshes the bar's buttons.
 */
package handlers;

import android.view.View;

import com.blogspot.fentaro.familytree.MainActivity;

/**
 * Switches the bar to add relative mode (2).
 */
public final class AddRelativeListener implements View.OnClickListener {
    public final MainActivity activity;

    public AddRelativeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.mode = 2;
        // Called after mode is set, so the bar shows the new value.
        activity.updateButtons();
    }
}

/*
 * Click handler that sets MainActivity.mode to 1 and refreshes the bar; AddRelativeListener does
 * the same with mode 2.
 */
package handlers;

import android.view.View;

import com.blogspot.fentaro.familytree.MainActivity;

/**
 * Switches the bar to move mode (1).
 */
public final class MoveClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public MoveClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.mode = 1;
        activity.updateButtons();
    }
}

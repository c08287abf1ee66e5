/*
 * Click handler that forwards to MainActivity.onMenuKey and ignores the clicked view.
 */
package handlers;

import android.view.View;

import com.blogspot.fentaro.familytree.MainActivity;

/**
 * The "more" button opens the menu.
 */
public final class MoreClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public MoreClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.onMenuKey();
    }
}

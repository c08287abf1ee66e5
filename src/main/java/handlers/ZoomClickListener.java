/*
 * Hides the main activity's bar after a tap on the tree view, but leaves it showing while a group
 * of two or more people is selected.
 */
package handlers;

import android.view.View;

import com.blogspot.fentaro.familytree.MainActivity;

/**
 * A tap on the tree view outside any name hides the bar unless several people are selected, as a
 * tap on an empty cell does.
 */
public final class ZoomClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ZoomClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Nothing to do when the bar is already hidden or gone.
        if (activity.actionBar.getVisibility() != View.VISIBLE) {
            return;
        }
        // A null selection counts as empty, so it also hides the bar.
        if (activity.selectedPersons == null || activity.selectedPersons.size() < 2) {
            activity.setPopupVisible(false);
        }
    }
}

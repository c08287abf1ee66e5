/*
 * Click handler that opens an empty AddPersonFragment, with no person set and not in edit mode.
 */
package handlers;

import android.view.View;

import app.ui.AddPersonFragment;

import com.blogspot.fentaro.familytree.MainActivity;

/**
 * Opens the form for the first person, with no relative.
 */
public final class PlusClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public PlusClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // All three extra arguments are null, so no relative is passed.
        activity.showFragment(new AddPersonFragment(), null, null, null);
    }
}

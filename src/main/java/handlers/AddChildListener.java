/*
 * View click handler for adding a child to the currently selected person.
 */
package handlers;

import android.view.View;

import com.blogspot.fentaro.familytree.MainActivity;

/**
 * Looks for child candidates, then opens the pick list or the form.
 */
public final class AddChildListener implements View.OnClickListener {
    public final MainActivity activity;

    public AddChildListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The flags false, true select children. Parents use true, false and siblings use false,
        // false.
        MainActivity.loadCandidates(activity, activity.selectedPerson, false, true);
    }
}

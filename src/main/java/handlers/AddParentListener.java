/*
 * View click handler for adding a parent to the currently selected person.
 */
package handlers;

import android.view.View;

import com.blogspot.fentaro.familytree.MainActivity;

/**
 * Looks for parent candidates, then opens the pick list or the form.
 */
public final class AddParentListener implements View.OnClickListener {
    public final MainActivity activity;

    public AddParentListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The flags true, false select parents. Children use false, true and siblings use false,
        // false.
        MainActivity.loadCandidates(activity, activity.selectedPerson, true, false);
    }
}

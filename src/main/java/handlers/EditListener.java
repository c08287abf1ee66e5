/*
 * Click handler that opens AddPersonFragment to edit the selected person.
 */
package handlers;

import android.view.View;

import app.ui.AddPersonFragment;

import com.blogspot.fentaro.familytree.MainActivity;

/**
 * Opens the form in edit mode for the selected person.
 */
public final class EditListener implements View.OnClickListener {
    public final MainActivity activity;

    public EditListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        final AddPersonFragment fragment = new AddPersonFragment();
        // The same Person object is handed over, not a copy.
        fragment.person = activity.selectedPerson;
        fragment.isEditMode = true;
        // Records the sex as it was when editing began.
        fragment.wasFemale = activity.selectedPerson.isFemale();
        activity.showFragment(fragment, null, null, null);
    }
}

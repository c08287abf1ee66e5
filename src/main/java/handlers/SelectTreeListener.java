/*
 * Click handler that gathers the selected person's ancestors and descendants and makes them the
 * selection.
 */
package handlers;

import android.view.View;

import app.familytree.util.FamilyTreeUtils;

import com.blogspot.fentaro.familytree.MainActivity;
import com.blogspot.fentaro.familytree.model.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the selected person with all their ancestors and descendants, which puts the bar in
 * group mode.
 */
public final class SelectTreeListener implements View.OnClickListener {
    public final MainActivity activity;

    public SelectTreeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        final Person person = activity.selectedPerson;
        final List<Person> group = new ArrayList<>();
        // The person is added first, so they head the group.
        group.add(person);
        final List<Person> relatives = FamilyTreeUtils.getAncestors(person);
        relatives.addAll(FamilyTreeUtils.getDescendants(person));
        for (Person relative : relatives) {
            // Keeps each person once, even when found both ways. Person does not override equals,
            // so this check is by identity.
            if (!group.contains(relative)) {
                group.add(relative);
            }
        }
        // The list is replaced first, then onSelectionChanged reacts to the new group.
        activity.selectedPersons = group;
        activity.onSelectionChanged();
    }
}

package handlers;

import android.view.View;

import app.familytree.util.FamilyTreeUtils;

import com.blogspot.fentaro.familytree.MainActivity;
import com.blogspot.fentaro.familytree.model.Person;

import java.util.ArrayList;

/**
 * Moves the selected person one row down, into the same column or the nearest free slot there. On
 * the bottom row a new row is added below.
 */
public final class MoveDownListener implements View.OnClickListener {
    public final MainActivity activity;

    public MoveDownListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        final Person person = activity.selectedPerson;
        final int x = person.getX();
        // Out of the old slot first; X -1 keeps placePerson from clearing a slot in the new row.
        FamilyTreeUtils.rows.get(person.getY()).set(x, null);
        person.setX(-1);
        if (person.getY() == FamilyTreeUtils.rows.size() - 1) {
            // Appending a row shifts nobody.
            FamilyTreeUtils.insertRow(FamilyTreeUtils.rows.get(0).size(), FamilyTreeUtils.rows.size(), x, person.getId());
            person.setY(FamilyTreeUtils.rows.size() - 1);
            person.setX(x);
        } else {
            person.setY(person.getY() + 1);
            FamilyTreeUtils.placePerson(FamilyTreeUtils.rows.get(person.getY()), person, x, new ArrayList<Long>(), true);
        }
        activity.reloadTree(false);
    }
}

package handlers;

import android.view.View;

import app.familytree.util.FamilyTreeUtils;

import com.blogspot.fentaro.familytree.MainActivity;
import com.blogspot.fentaro.familytree.model.Person;

import java.util.ArrayList;

/**
 * Moves the selected person one row up, into the same column or the nearest free slot there. On
 * the top row a new row is made above.
 */
public final class MoveUpListener implements View.OnClickListener {
    public final MainActivity activity;

    public MoveUpListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        final Person person = activity.selectedPerson;
        final int x = person.getX();
        // Out of the old slot first; X -1 keeps placePerson from clearing a slot in the new row.
        FamilyTreeUtils.rows.get(person.getY()).set(x, null);
        person.setX(-1);
        if (person.getY() == 0) {
            // insertRow moves everyone down a row; the person goes into the new row 0.
            FamilyTreeUtils.insertRow(FamilyTreeUtils.rows.get(0).size(), 0, x, person.getId());
            person.setY(0);
            person.setX(x);
        } else {
            person.setY(person.getY() - 1);
            FamilyTreeUtils.placePerson(FamilyTreeUtils.rows.get(person.getY()), person, x, new ArrayList<Long>(), true);
        }
        activity.reloadTree(false);
    }
}

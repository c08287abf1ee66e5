/*
 * Click handler for moving the selected person up. It also holds the row-move logic that
 * MoveDownListener reuses. moveRow edits FamilyTreeUtils.rows directly and then reloads the tree.
 */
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
        moveRow(activity, -1);
    }

    /**
     * Moves the selected person one row up (step -1) or down (step 1). Past the top or bottom row a
     * new row is made; one made above moves everyone down a row.
     */
    public static void moveRow(MainActivity activity, int step) {
        final Person person = activity.selectedPerson;
        final int x = person.getX();
        // Out of the old slot first; X -1 keeps placePerson from clearing a slot in the new row.
        FamilyTreeUtils.rows.get(person.getY()).set(x, null);
        person.setX(-1);
        // e.g. from row 0 with step -1 the target is -1, which is out of range, so a new row is
        // made.
        final int target = person.getY() + step;
        if (target < 0 || target >= FamilyTreeUtils.rows.size()) {
            // Passes the current row width, the target and the old column. The person ends on the
            // new first row for target -1, or on the new last row for target rows.size().
            FamilyTreeUtils.insertRow(FamilyTreeUtils.rows.get(0).size(), target, x, person.getId());
            // Math.max turns -1 into 0, because the new row is then the first.
            person.setY(Math.max(target, 0));
            person.setX(x);
        } else {
            person.setY(target);
            // The old column is given as the preferred slot in the target row.
            FamilyTreeUtils.placePerson(FamilyTreeUtils.rows.get(target), person, x, new ArrayList<Long>(), true);
        }
        // The whole tree is reloaded, since rows and the person's X and Y have both changed.
        activity.reloadTree(false);
    }
}

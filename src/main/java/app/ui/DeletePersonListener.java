/*
 * Deletes the person being edited from the shared family tree when the dialog button is pressed.
 * It clears that person's own parent links and removes them as mother or father from every other
 * person in the people map. It also blanks their cell in the row grid and drops them from the map.
 * Only after such a removal does it reset maxRowWidth and ask MainActivity to rebuild the tree and
 * close the editor.
 */
package app.ui;

import android.content.DialogInterface;

import app.familytree.util.FamilyTreeUtils;

import com.blogspot.fentaro.familytree.MainActivity;
import com.blogspot.fentaro.familytree.model.Person;

import java.util.List;

public final class DeletePersonListener implements DialogInterface.OnClickListener {
    public final AddPersonFragment editor;

    public DeletePersonListener(AddPersonFragment editor) {
        this.editor = editor;
    }

    public final void onClick(DialogInterface dialog, int which) {
        boolean modified = false;
        // A person whose id is Long.MIN_VALUE is treated as having nothing to delete, and the tree
        // stays untouched.
        if (editor.person != null && editor.person.getId() != Long.MIN_VALUE) {
            if (FamilyTreeUtils.getPeopleMap() != null) {
                Person person = editor.person;
                person.setMomId(null);
                person.setDadId(null);
                for (Person p : FamilyTreeUtils.getPeopleMap().values()) {
                    // The person being deleted is skipped, and each other person loses only the
                    // parent slot that points at them.
                    if (p != null && !FamilyTreeUtils.sameId(p.getId(), person.getId())) {
                        if (FamilyTreeUtils.sameId(p.getMomId(), person.getId())) {
                            p.setMomId(null);
                        }
                        if (FamilyTreeUtils.sameId(p.getDadId(), person.getId())) {
                            p.setDadId(null);
                        }
                    }
                }
                if (FamilyTreeUtils.rows != null) {
                    List<Long> row = FamilyTreeUtils.rowAt(person.getY());
                    // The grid cell is cleared only if it still holds this person's id, so a slot
                    // that now belongs to someone else is left alone.
                    if (row != null && FamilyTreeUtils.sameId(row.get(person.getX()), person.getId())) {
                        row.set(person.getX(), null);
                    }
                }
                FamilyTreeUtils.getPeopleMap().remove(person.getId());
                modified = true;
            }
        }

        // Without a removal there is no reload and the editor stays open.
        if (modified) {
            FamilyTreeUtils.maxRowWidth = -1;

            // reload UI
            if (editor.getActivity() instanceof MainActivity && !editor.getActivity().isFinishing()) {
                ((MainActivity) editor.getActivity()).reloadTree(false);
                editor.popBackStackIfSafe();
            }
        }
    }
}

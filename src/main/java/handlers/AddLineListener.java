/*
 * Click handler on the selected person's bar that inserts a column into the grid.
 */
package handlers;

import android.view.View;

import app.familytree.util.FamilyTreeUtils;

import com.blogspot.fentaro.familytree.MainActivity;

/**
 * Inserts an empty column at the selected person's column, which moves them one slot right.
 */
public final class AddLineListener implements View.OnClickListener {
    public final MainActivity activity;

    public AddLineListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        FamilyTreeUtils.insertColumn(activity.selectedPerson.getX());
        // The grid has changed, so the tree is rebuilt from it.
        activity.reloadTree(false);
    }
}

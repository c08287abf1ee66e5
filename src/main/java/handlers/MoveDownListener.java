/*
 * Click handler that reuses MoveUpListener.moveRow with a step of 1.
 */
package handlers;

import android.view.View;

import com.blogspot.fentaro.familytree.MainActivity;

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
        // Step 1 moves to a higher row index; past the last row, moveRow appends a new row.
        MoveUpListener.moveRow(activity, 1);
    }
}

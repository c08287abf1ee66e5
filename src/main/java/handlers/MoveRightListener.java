/*
 * Click handler that moves the selection right through MainActivity.shiftRight.
 */
package handlers;

import android.view.View;

import com.blogspot.fentaro.familytree.MainActivity;

/**
 * Moves the selection one slot right.
 */
public final class MoveRightListener implements View.OnClickListener {
    public final MainActivity activity;

    public MoveRightListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // MoveLeftListener passes the same false flag to shiftLeft.
        activity.shiftRight(false);
    }
}

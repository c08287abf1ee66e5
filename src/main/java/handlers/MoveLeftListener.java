/*
 * Click handler that moves the selection left through MainActivity.shiftLeft.
 */
package handlers;

import android.view.View;

import com.blogspot.fentaro.familytree.MainActivity;

/**
 * Moves the selection one slot left.
 */
public final class MoveLeftListener implements View.OnClickListener {
    public final MainActivity activity;

    public MoveLeftListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // MoveRightListener passes the same false flag to shiftRight.
        activity.shiftLeft(false);
    }
}

/*
 * Opens a given tip when a dialog button is pressed: the listener keeps the activity and a tip
 * index, and on any button passes both to MainActivity.showTip, whichever button was pressed.
 */
package handlers;

import android.content.DialogInterface;

import com.blogspot.fentaro.familytree.MainActivity;

/**
 * "Next" shows the tip with the given index.
 */
public final class TipNextListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int index;

    public TipNextListener(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.showTip(activity, index);
    }
}

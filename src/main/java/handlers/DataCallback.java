/*
 * TreeCallback wrapper used around data loads. Success passes straight through. Failure first
 * shows the import error toast and then passes on.
 */
package handlers;

import android.widget.Toast;

import app.familytree.util.FamilyTreeUtils;

import com.blogspot.fentaro.familytree.MainActivity;
import com.blogspot.fentaro.familytree.R;

/**
 * Tells the user when data could not be loaded, and hands both calls on to callback if there is
 * one.
 */
public final class DataCallback implements FamilyTreeUtils.TreeCallback {
    public final MainActivity activity;
    /**
     * Optional; null when the caller needs no follow-up, as in ImportTextListener.
     */
    public final FamilyTreeUtils.TreeCallback callback;

    public DataCallback(MainActivity activity, FamilyTreeUtils.TreeCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onConfirm() {
        if (callback != null) {
            callback.onConfirm();
        }
    }

    @Override
    public final void onDismiss() {
        // The toast is skipped once the activity is finishing, so no toast outlives its screen.
        if (!activity.isFinishing()) {
            Toast.makeText(activity, R.string.err_import, Toast.LENGTH_LONG).show();
        }
        if (callback != null) {
            callback.onDismiss();
        }
    }
}

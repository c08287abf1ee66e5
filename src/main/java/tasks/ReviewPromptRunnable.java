/*
 * Shows a rating prompt at most once: it checks askForRate, clears it in memory and in preferences
 * before anything is shown, then opens a dialog whose positive button goes to RateClickListener
 * and whose negative button only closes it.
 */
package tasks;

import androidx.appcompat.app.AlertDialog;

import app.ui.RateClickListener;

import com.blogspot.fentaro.familytree.MainActivity;
import com.blogspot.fentaro.familytree.R;

/**
 * Asks once for a rating: unless askForRate is already false, records ASK_FOR_RATE false, then
 * shows a dialog whose positive button opens the store page.
 */
public final class ReviewPromptRunnable implements Runnable {
    public final MainActivity activity;

    public ReviewPromptRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // A finishing activity gets no dialog, and the flag is left as it was.
        if (activity.isFinishing() || !activity.askForRate) {
            return;
        }
        // Cleared before show(), so the prompt is not offered again even when the dialog is
        // dismissed without a choice; apply() writes the preference in the background.
        activity.askForRate = false;
        activity.prefs.edit().putBoolean("ASK_FOR_RATE", false).apply();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate, new RateClickListener(activity))
                .setNegativeButton(R.string.later, null)
                .show();
    }
}

/*
 * Handles the fix-tree menu click: closes the menu, shows cancelable progress and writes a backup
 * first so the change can be undone, then rearranges in the background.
 */
package com.blogspot.fentaro.familytree;

import android.os.AsyncTask;
import android.view.View;

public final class FixTreeListener implements View.OnClickListener {
    public final MainActivity activity;
    public FixTreeListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onClick(View v) {
        MainActivity.dismissMenu(activity);
        activity.showProgress(true, true);
        // backup
        final String backupFile = activity.backupTree();
        // re-order
        AsyncTask.execute(new FixTreeTask(this, backupFile));
    }
}

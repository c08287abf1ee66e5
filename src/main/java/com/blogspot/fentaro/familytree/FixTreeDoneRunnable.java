/*
 * Runs on the UI thread once the tree has been rearranged: redraws it, offers undo through a
 * snackbar tied to the backup, then hides progress.
 */
package com.blogspot.fentaro.familytree;

public final class FixTreeDoneRunnable implements Runnable {
    public final FixTreeTask task;
    public FixTreeDoneRunnable(FixTreeTask task) {
        this.task = task;
    }
    @Override
    public final void run() {
        final MainActivity activity = task.listener.activity;
        activity.reloadTree(false);
        activity.showSnackbar(R.string.backup_was_created, R.string.undo, new UndoBackupListener(this));
        activity.showProgress(false, false);
    }
}

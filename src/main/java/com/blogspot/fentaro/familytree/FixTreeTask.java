/*
 * Background job that rearranges the shared tree, then posts FixTreeDoneRunnable to the UI thread,
 * carrying the backup file name that undo will need.
 */
package com.blogspot.fentaro.familytree;

import app.familytree.util.FamilyTreeUtils;

public final class FixTreeTask implements Runnable {
    public final FixTreeListener listener;
    public final String backupName;
    public FixTreeTask(FixTreeListener listener, String backupName) {
        this.listener = listener;
        this.backupName = backupName;
    }
    @Override
    public final void run() {
        FamilyTreeUtils.arrange();
        listener.activity.runOnUiThread(new FixTreeDoneRunnable(this));
    }
}

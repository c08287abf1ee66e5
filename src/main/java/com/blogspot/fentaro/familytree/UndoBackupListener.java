/*
 * Undo action for the fix-tree snackbar: it reads the backup named by the finished task and passes
 * it to onDataLoaded, which backs up the rearranged tree, replaces it with the loaded one and
 * reloads.
 */
package com.blogspot.fentaro.familytree;

import android.view.View;

import com.blogspot.fentaro.familytree.model.Data;

import app.familytree.util.FamilyTreeUtils;

import handlers.DataCallback;

public final class UndoBackupListener implements View.OnClickListener {
    public final FixTreeDoneRunnable doneRunnable;
    public UndoBackupListener(FixTreeDoneRunnable doneRunnable) {
        this.doneRunnable = doneRunnable;
    }
    @Override
    public final void onClick(View v) {
        final FixTreeTask task = doneRunnable.task;
        final MainActivity activity = task.listener.activity;
        activity.onDataLoaded((Data) FamilyTreeUtils.loadObject(activity, task.backupName), new DataCallback(activity, null));
    }
}

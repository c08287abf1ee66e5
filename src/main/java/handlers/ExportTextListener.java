/*
 * Dialog button handler that sends the tree's Gson JSON as plain text through a share chooser,
 * without writing a file.
 */
package handlers;

import android.content.DialogInterface;
import android.content.Intent;

import app.familytree.util.FamilyTreeUtils;

import com.blogspot.fentaro.familytree.MainActivity;
import com.blogspot.fentaro.familytree.R;

/**
 * Shares the tree's JSON, the form import reads, as plain text.
 */
public final class ExportTextListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ExportTextListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The JSON is built at click time, so the share reflects the current tree.
        intent.putExtra(Intent.EXTRA_TEXT, FamilyTreeUtils.tree.toString());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }
}

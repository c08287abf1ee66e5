/*
 * Dialog button handler that starts the import-from-file flow.
 */
package handlers;

import android.content.DialogInterface;
import android.content.Intent;

import com.blogspot.fentaro.familytree.MainActivity;

/**
 * Asks the system's document picker for one file; onActivityResult hands code 214 to
 * handleIntent, which imports it.
 */
public final class ImportFileListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ImportFileListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams, and the
        // type accepts any MIME type.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // 214 must match the request code that onActivityResult checks.
        activity.startActivityForResult(intent, 214);
    }
}

/*
 * Dialog button handler that opens a second dialog with a text field for pasted JSON. OK passes
 * the text to importJson, and Cancel only closes.
 */
package handlers;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.blogspot.fentaro.familytree.MainActivity;
import com.blogspot.fentaro.familytree.R;

/**
 * Shows a text field for a pasted export; OK imports the text.
 */
public final class ImportTextListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ImportTextListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Uses the same text layout as the born-text dialog, inflated with no parent.
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_custom_text, null, false);
        final EditText editText = view.findViewById(R.id.edtCustom);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.import_text_title);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int w) {
                // With no inner callback, DataCallback shows the error toast on failure and does
                // nothing more on success.
                activity.importJson(editText.getText().toString(), new DataCallback(activity, null));
            }
        });
        // With a null listener, Cancel only dismisses.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
}

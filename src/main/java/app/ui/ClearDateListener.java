package app.ui;

import android.content.DialogInterface;

/**
 * Empties the died text, and the null tag marks the field as free text with no picked date.
 */
public final class ClearDateListener implements DialogInterface.OnClickListener {
    public final AddPersonFragment editor;

    public ClearDateListener(AddPersonFragment editor) {
        this.editor = editor;
    }

    public final void onClick(final DialogInterface dialog, final int which) {
        this.editor.diedText.setText("");
        this.editor.diedText.setTag(null);
    }
}

/*
 * Dialog button handler that resets the died field of the held AddPersonFragment, matching the
 * born-field clear listener.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * Empties the died text, and the null tag marks the field as free text with no picked date.
 */
public final class ClearDiedDateListener implements DialogInterface.OnClickListener {
    /**
     * The form whose died text and tag are reset.
     */
    public final AddPersonFragment editor;

    public ClearDiedDateListener(AddPersonFragment editor) {
        this.editor = editor;
    }

    public final void onClick(final DialogInterface dialog, final int which) {
        this.editor.diedText.setText("");
        this.editor.diedText.setTag(null);
    }
}

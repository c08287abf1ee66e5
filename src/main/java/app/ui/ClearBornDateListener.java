/*
 * Dialog button handler that resets the born field of the held AddPersonFragment to empty typed
 * text.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * Empties the born text and clears its tag, which marks the field as typed text rather than a
 * picked date.
 */
public final class ClearBornDateListener implements DialogInterface.OnClickListener {
    public final AddPersonFragment editor;

    public ClearBornDateListener(AddPersonFragment editor) {
        this.editor = editor;
    }

    public final void onClick(final DialogInterface dialog, final int which) {
        this.editor.bornText.setText("");
        // A leftover tag would still mark the emptied field as a picked date.
        this.editor.bornText.setTag(null);
    }
}

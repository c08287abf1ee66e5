/*
 * Opens a dialog for editing the free-text death note of the person in AddPersonFragment. The
 * field is first filled from the stored person's text and is then replaced by the editor's current
 * diedText whenever that view has no tag. OK copies the trimmed text into diedText and clears its
 * tag. The negative button opens the died-date picker instead, and the soft keyboard is forced
 * open.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.blogspot.fentaro.familytree.R;

public final class EditDiedTextListener implements DialogInterface.OnClickListener {
    public final AddPersonFragment editor;

    public EditDiedTextListener(AddPersonFragment editor) {
        this.editor = editor;
    }

    public final void onClick(DialogInterface dialog, final int which) {
        // The builder and inflater need a live MainActivity, so nothing is shown while the
        // activity is missing or finishing.
        if (editor.isActivityGone()) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(editor.getActivity());
        final View customView = editor.getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_text, null, false);
        alertDialogBuilder.setView(customView);

        final EditText input = customView.findViewById(R.id.edtCustom);
        if (editor.person != null && !TextUtils.isEmpty(editor.person.getDiedTxt())) {
            input.setText(editor.person.getDiedTxt());
        }
        // While diedText has no tag, which is the state the OK button leaves it in, the text on
        // screen takes priority over the stored value.
        if (editor.diedText.getTag() == null) {
            input.setText(editor.diedText.getText().toString());
        }
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                editor.diedText.setText(input.getText().toString().trim());
                // Clearing the tag tells the next opening of this dialog to prefill from diedText
                // rather than from the stored person.
                editor.diedText.setTag(null);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.date, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                AddPersonFragment.showDiedDatePicker(editor);
            }
        });
        alertDialogBuilder.setNeutralButton(R.string.cancel, null);
        AlertDialog alertDialog = alertDialogBuilder.show();
        alertDialog.setCanceledOnTouchOutside(true);

        // Clearing these two flags lets the dialog window take input focus, and the always-visible
        // soft-input mode then opens the keyboard for the text field at once.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}

/*
 * Lists the backup files kept in the app's internal files directory and lets the user create,
 * delete, rename or restore them. onCreateView binds the views. onActivityCreated wires the
 * header, the buttons and the list, then calls reloadBackups, which scans the directory, builds
 * one Menu per backup file and hands the list to the adapter. The fields backups and
 * selectedBackups are shared state: list taps toggle a Menu's checked flag and its place in
 * selectedBackups, and the delete, rename and restore listeners act on that selection. Create,
 * delete and a completed rename each end in reloadBackups, which rebuilds both lists and clears
 * the selection.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import handlers.DataCallback;
import app.familytree.util.Formats;
import app.familytree.util.FamilyTreeUtils;

import com.blogspot.fentaro.familytree.MainActivity;
import com.blogspot.fentaro.familytree.R;
import com.blogspot.fentaro.familytree.model.Data;
import com.blogspot.fentaro.familytree.model.Menu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * The results ignored in this class are those of File.delete and File.renameTo in the confirm
 * listeners.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class BackupsFragment extends RelativeFragment {

    /**
     * Its item positions index straight into backups, because the adapter is always given that
     * same list.
     */
    public ListView listView;
    public BackupMenuAdapter backupAdapter;

    public View createButton;
    public View deleteButton;
    public View renameButton;
    public View restoreButton;

    /**
     * Holds one Menu per backup file in display order and is replaced on every reloadBackups,
     * never edited in place.
     */
    public ArrayList<Menu> backups;
    /**
     * Holds the Menus the user has checked, in tap order; rename and restore act only on its first
     * element.
     */
    public ArrayList<Menu> selectedBackups;

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without a parent container the fragment shows no view, so the later setup has nothing to
        // bind.
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_backups, container, false);

        // These header fields are inherited and are configured in onActivityCreated once the
        // activity exists.
        leftText = view.findViewById(R.id.txtLeft);
        hintText = view.findViewById(R.id.txtRight);
        topTitleText = view.findViewById(R.id.txtTitleTop);
        titleText = view.findViewById(R.id.txtTitle);

        listView = view.findViewById(R.id.list);
        createButton = view.findViewById(R.id.btCreate);
        deleteButton = view.findViewById(R.id.tvDeleteSelected);
        renameButton = view.findViewById(R.id.tvRename);
        restoreButton = view.findViewById(R.id.tvRestore);

        return view;
    }

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup stops here when isActivityGone reports true, since the listeners below cast and
        // use getActivity.
        if (isActivityGone()) {
            return;
        }

        topTitleText.setVisibility(View.GONE);
        titleText.setText(R.string.backups);

        leftText.setVisibility(View.VISIBLE);
        // The left header text acts as a back control: it hides the keyboard first so it does not
        // stay open over the previous screen.
        leftText.setOnClickListener(v -> {
            FamilyTreeUtils.hideKeyboardFromView(v);
            popBackStackIfSafe();
        });

        hintText.setVisibility(View.GONE);

        // Calls backupTree on the host MainActivity and then rescans the directory, so any file it
        // wrote appears in the list at once.
        createButton.setOnClickListener(view -> {
            if (isActivityGone()) {
                return;
            }
            ((MainActivity) getActivity()).backupTree();
            reloadBackups();
        });
        deleteButton.setOnClickListener(new DeleteClickListener());
        renameButton.setOnClickListener(new RenameClickListener());
        restoreButton.setOnClickListener(new RestoreClickListener());
        backupAdapter = new BackupMenuAdapter(getActivity(), FamilyTreeUtils.scale);
        listView.setAdapter(backupAdapter);
        // Toggles one backup in and out of the selection, keeping its checked flag and
        // selectedBackups in step. Delete is enabled for one or more selections, rename and
        // restore only for exactly one; for example checking two backups enables delete alone.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (!isActivityGone()) {
                if (backupAdapter == null) {
                    return;
                }
                if (renameButton == null || restoreButton == null || deleteButton == null) {
                    return;
                }
                // A position past the end of backups can arrive if the list changed after the tap,
                // so it is ignored.
                if (backups == null || backups.size() <= position) {
                    return;
                }
                Menu menu = backups.get(position);
                if (menu == null) {
                    return;
                }
                menu.setChecked(!menu.isChecked());
                backupAdapter.menus = backups;
                backupAdapter.notifyDataSetChanged();
                int index = selectedBackups.indexOf(menu);
                if (index > -1) {
                    selectedBackups.remove(index);
                } else {
                    selectedBackups.add(menu);
                }
                FamilyTreeUtils.setEnabledRecursive(deleteButton, selectedBackups.size() > 0);
                FamilyTreeUtils.setEnabledRecursive(renameButton, selectedBackups.size() == 1);
                FamilyTreeUtils.setEnabledRecursive(restoreButton, selectedBackups.size() == 1);
            }
        });
        reloadBackups();
    }

    /**
     * Rebuilds backups from disk and resets the selection, so checked states are lost after every
     * create, delete or rename.
     */
    public final void reloadBackups() {
        if (isActivityGone()) {
            return;
        }
        if (backupAdapter == null) {
            return;
        }
        File internalDir = getActivity().getFilesDir();
        if (internalDir == null) {
            return;
        }
        File[] internalFilesArray = internalDir.listFiles();
        ArrayList<File> internalFiles = new ArrayList<>();
        for (int i = 0; i < internalFilesArray.length; i++) {
            // Keeps only regular files longer than one byte whose names start with backup_ and end
            // with .txt; for example backup_tree.txt is kept and backup_tree.dat is skipped.
            if (internalFilesArray[i] != null && internalFilesArray[i].isFile() &&
                    internalFilesArray[i].exists() && internalFilesArray[i].length() > 1 &&
                    internalFilesArray[i].getName().startsWith("backup_") &&
                    internalFilesArray[i].getName().endsWith(".txt")) {
                internalFiles.add(internalFilesArray[i]);
            }
        }
        // List order follows file age as Formats.fileAgeComparator defines it.
        Collections.sort(internalFiles, Formats.fileAgeComparator);
        // A fresh empty selection means the button states set at the end of this method turn all
        // three actions off.
        selectedBackups = new ArrayList<>();
        backups = new ArrayList<>(internalFiles.size());
        for (int i = 0; i < internalFiles.size(); i++) {
            File backup = internalFiles.get(i);
            if (backup == null) {
                continue;
            }
            Menu menu = new Menu();
            // The shown title is the file name without its prefix and suffix, so backup_tree.txt
            // shows as tree. String.replace removes each occurrence of either text, wherever it
            // sits in the name.
            menu.setTitle(backup.getName().replace("backup_", "").replace(".txt", ""));
            long sizeByte = backup.length();
            String size = "";
            // Sizes below 1024 bytes are shown in whole bytes, for example 900 B.
            if (sizeByte < 1024) {
                size = sizeByte + " B";
            } else {
                // exp is the power of 1024 that fits the size: for 1,572,864 bytes the logarithm
                // is about 2.06, so exp is 2, the letter at index 1 is M and the text is 1.5 MB.
                // Locale.US keeps the decimal point a dot.
                int exp = (int) (Math.log(sizeByte) / Math.log(1024));
                String pre = ("KMGTPE").charAt(exp - 1) + "";
                size = String.format(Locale.US, "%.1f %sB", sizeByte / Math.pow(1024, exp), pre);
            }
            // The description puts the last-modified date and time before the size, separated by
            // spaces.
            menu.setDescription(String.format("%s     %s",
                    Formats.yearMonthDayTimeFormat.format(new Date(backup.lastModified())), size));
            menu.setFile(backup);
            backups.add(menu);
        }
        backupAdapter.menus = backups;
        backupAdapter.notifyDataSetChanged();
        FamilyTreeUtils.setEnabledRecursive(deleteButton, selectedBackups.size() > 0);
        FamilyTreeUtils.setEnabledRecursive(renameButton, selectedBackups.size() == 1);
        FamilyTreeUtils.setEnabledRecursive(restoreButton, selectedBackups.size() == 1);
    }

    /**
     * Shows a confirmation dialog listing the title of every selected backup, one per line, and
     * deletes only after the positive button is pressed.
     */
    public final class DeleteClickListener implements View.OnClickListener {

        public DeleteClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (isActivityGone()) {
                return;
            }
            if (selectedBackups == null) {
                return;
            }
            StringBuilder deletedMenus = new StringBuilder();
            for (int i = 0; i < selectedBackups.size(); i++) {
                deletedMenus.append(selectedBackups.get(i).getTitle()).append("\n");
            }
            // An empty selection gives an empty list, so no dialog is shown.
            if (deletedMenus.length() < 1) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.sure);
            builder.setMessage(getString(R.string.sure_delete, deletedMenus.toString()));
            builder.setPositiveButton(R.string.delete, new DeleteConfirmListener());
            // The neutral button has no listener, so it only closes the dialog.
            builder.setNeutralButton(R.string.cancel, null);
            builder.show();
        }

        /**
         * Deletes the file of each selected Menu that has one, reading selectedBackups at confirm
         * time, then rescans, which also clears the selection.
         */
        public final class DeleteConfirmListener implements DialogInterface.OnClickListener {

            public DeleteConfirmListener() {
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < selectedBackups.size(); i++) {
                    if (selectedBackups.get(i) != null && selectedBackups.get(i).getFile() != null) {
                        selectedBackups.get(i).getFile().delete();
                    }
                }
                reloadBackups();
            }
        }
    }

    /**
     * Opens a dialog with a single-line input prefilled with the first selected backup's title and
     * hands that input to RenameConfirmListener.
     */
    public final class RenameClickListener implements View.OnClickListener {

        public RenameClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (isActivityGone()) {
                return;
            }
            if (selectedBackups == null || selectedBackups.size() < 0) {
                return;
            }
            if (selectedBackups.get(0) == null || selectedBackups.get(0).getFile() == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.rename);
            final EditText nameInput = new EditText(getActivity());
            nameInput.setSingleLine();
            nameInput.setText(selectedBackups.get(0).getTitle());
            nameInput.setGravity(Gravity.CENTER);
            // Places the caret after the prefilled title so the user can edit from the end.
            nameInput.setSelection(nameInput.getText().length());
            builder.setView(nameInput);
            builder.setPositiveButton(R.string.rename, new RenameConfirmListener(nameInput));
            builder.setNegativeButton(R.string.cancel, null);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            // Clearing these flags after show lets the dialog window take focus and the input
            // method, and the soft input mode then opens the keyboard with the dialog.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        /**
         * Renames the first selected backup to the typed name wrapped in backup_ and .txt in the
         * internal files directory; for example typing tree gives backup_tree.txt.
         */
        public final class RenameConfirmListener implements DialogInterface.OnClickListener {

            public final EditText nameInput;

            public RenameConfirmListener(EditText nameInput) {
                this.nameInput = nameInput;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isActivityGone()) {
                    return;
                }
                // An empty name closes the dialog with nothing changed.
                if (nameInput == null || TextUtils.isEmpty(nameInput.getText())) {
                    return;
                }
                if (selectedBackups == null || selectedBackups.size() < 0 ||
                        selectedBackups.get(0) == null ||
                        selectedBackups.get(0).getFile() == null) {
                    return;
                }
                StringBuilder fileName = new StringBuilder("backup_");
                fileName.append(nameInput.getText()).append(".txt");
                File internalDir = getActivity().getFilesDir();
                File outFile = new File(internalDir, fileName.toString());
                // A name that another backup already has is refused, so that backup is not
                // replaced.
                if (outFile.exists()) {
                    return;
                }
                // The rescan after the rename shows the new title and resets the selection.
                selectedBackups.get(0).getFile().renameTo(outFile);
                reloadBackups();
            }
        }
    }

    /**
     * Loads the first selected backup by file name through FamilyTreeUtils.loadObject, casts it to
     * Data and hands it to MainActivity.onDataLoaded together with a DataCallback that wraps
     * RestoreCallback.
     */
    public final class RestoreClickListener implements View.OnClickListener {

        public RestoreClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (isActivityGone()) {
                return;
            }
            if (selectedBackups == null || selectedBackups.size() < 0) {
                return;
            }
            if (selectedBackups.get(0) == null || selectedBackups.get(0).getFile() == null) {
                return;
            }
            ((MainActivity) getActivity()).onDataLoaded(
                    (Data) FamilyTreeUtils.loadObject(getActivity(),
                            selectedBackups.get(0).getFile().getName()),
                    new DataCallback((MainActivity) getActivity(),
                            new RestoreCallback()));
        }

        /**
         * Leaves the backups screen when the restore is confirmed; a dismissal does nothing, so
         * the screen stays open.
         */
        public final class RestoreCallback implements FamilyTreeUtils.TreeCallback {

            public RestoreCallback() {
            }

            @Override
            public void onConfirm() {
                popBackStackIfSafe();
            }

            @Override
            public void onDismiss() {
            }
        }
    }
}

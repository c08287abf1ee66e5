/*
 * Main screen of the family tree editor: it loads the tree into the static FamilyTreeUtils state,
 * draws it through the ZoomLL view, and drives selecting, moving and adding relatives through a
 * bottom action bar. The click handlers are given this activity, whose public fields
 * selectedPersons, selectedPerson, mode and isOrphan hold the shared selection state.
 * updateButtons reads mode and the selection to decide which actions appear, and reloadTree
 * redraws after changes to the shared rows. Imports arrive as JSON from intents, shared text or
 * picked files and go through importJson and onDataLoaded, which back up the current tree before
 * replacing it. A timer hides the action bar after a period without touches.
 */
package com.blogspot.fentaro.familytree;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.blogspot.fentaro.familytree.model.Data;
import com.blogspot.fentaro.familytree.model.Person;
import com.blogspot.fentaro.familytree.widget.ZoomLL;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import handlers.ActivityRef;
import handlers.AddChildListener;
import handlers.AddLineListener;
import handlers.AddParentListener;
import handlers.AddRelativeListener;
import handlers.AddSiblingListener;
import handlers.AreaLayoutListener;
import handlers.ClearListener;
import handlers.EditListener;
import handlers.ExportFileListener;
import handlers.ExportTextListener;
import handlers.ImportFileListener;
import handlers.ImportTextListener;
import handlers.MoreClickListener;
import handlers.MoveClickListener;
import handlers.MoveDownListener;
import handlers.MoveLeftListener;
import handlers.MoveRightListener;
import handlers.MoveUpListener;
import handlers.PlusClickListener;
import handlers.SelectTreeListener;
import handlers.ShareTask;
import handlers.TipNextListener;
import handlers.TreeHelper;
import handlers.ZoomClickListener;

import app.ui.AddPersonFragment;
import app.ui.AdBannerActivity;
import app.ui.AdSetupRunnable;
import app.ui.BackupsFragment;
import app.ui.RelativeFragment;
import app.ui.RelativeListFragment;
import app.ui.SettingsFragment;

import app.familytree.util.Formats;
import app.familytree.util.FamilyTreeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * prefs and paused are not declared here and are inherited from AdBannerActivity; the handlers
 * receive this activity and work on its public fields.
 */
public class MainActivity extends AdBannerActivity {
    public static final int noRow = 0;
    public boolean askForRate;
    /**
     * Set by a successful intent import. onDataLoaded has already reloaded the new tree by then,
     * so onResume skips its own reload once and clears the flag.
     */
    public boolean importPending;
    public ZoomLL zoomView;
    public TreeHelper treeHelper;
    public View stubPlus, plusButton, moreButton;
    public View actionBar;
    public View moveButton, addLineButton, selectTreeButton, addRelativeButton;
    public View addSiblingButton, addChildButton, addParentButton;
    public View moveLeftButton, moveRightButton, moveUpButton, moveDownButton;
    public View clearButton, editButton;
    public TextView selectedCountText, addParentIcon, addParentText;
    /**
     * Chooses the button set in updateButtons: 1 shows the left/right arrows, 2 the add
     * parent/sibling/child choices, 3 is set for a multi-selection, and 0 or any other value gives
     * the main edit set.
     */
    public int mode;
    /**
     * Current multi-selection. setPopupVisible(false) replaces it with a new empty list, and
     * onSelectionChanged treats null or empty as nothing selected.
     */
    public List<Person> selectedPersons;
    /**
     * Person the single-target actions work on; after onSelectionChanged it is the first entry of
     * selectedPersons.
     */
    public Person selectedPerson;
    /**
     * menuDialog is built on the first menu key press and reused after that; helpDialog is kept so
     * onDestroy can dismiss it.
     */
    public AlertDialog helpDialog, menuDialog;
    public ProgressDialog progressDialog;
    public View areaView, helpItem;
    public FrameLayout fragmentContainer;
    public Timer hideTimer;
    public TimerTask hideTask;
    public String markedText, maleLabel, femaleLabel, parentLabel, addParentLabel, addMotherLabel, addFatherLabel;
    /**
     * Computed in onSelectionChanged for a single selection. updateButtons uses it to offer
     * up/down moves instead of add-line, and to hide select-tree.
     */
    public boolean isOrphan;
    public String[] tips;
    /**
     * Read from preferences in applySettings. When hideBar is set, the action bar closes
     * hideBarTime seconds after the last touch.
     */
    public boolean hideBar, hideHowTo;
    public int hideBarTime;
    /**
     * Finds existing people who could be linked to a person as parent (up), child (down) or
     * sibling (neither flag), then opens the matching fragment. The activity is held weakly, so a
     * pending task does not keep a finished screen alive. The result value is unused: the list
     * travels in the candidates field, which is filled off the main thread and read in
     * onPostExecute after doInBackground returns.
     */
    public static final class CandidateLoader extends AsyncTask<Object, Void, Object> {
        public final WeakReference<MainActivity> activityRef;
        public final Person person;
        public final boolean up, down;
        public ArrayList<Person> candidates;
        public CandidateLoader(MainActivity activity, final Person person, boolean up, boolean down) {
            activityRef = new WeakReference<>(activity);
            this.person = person;
            this.up = up;
            this.down = down;
        }
        @Override
        public final Object doInBackground(Object[] objects) {
            // Returning before candidates is assigned leaves it null, and onPostExecute then takes
            // the selection-list branch.
            if (FamilyTreeUtils.rows == null || person == null) {
                return null;
            }
            Map<Long, Person> personMap = FamilyTreeUtils.getPeopleMap();
            if (personMap == null) {
                return null;
            }
            candidates = new ArrayList<>();
            // Parent search: the candidate must be on the row directly above the person and must
            // not already be one of the person's parents.
            if (up) {
                final List<Long> upRow = FamilyTreeUtils.rowAt(person.getY() - 1);
                if (upRow == null) {
                    return null;
                }
                for (int i = 0; i < upRow.size(); i++) {
                    final Long candidateId = upRow.get(i);
                    if (candidateId == null) {
                        continue;
                    }
                    final Person candidate = personMap.get(candidateId);
                    if (candidate == null) {
                        continue;
                    }
                    // The gender test fills only a missing parent. With a mom but no dad, only
                    // male candidates pass; with a dad but no mom, only female ones; with both
                    // parents set, nobody passes; with neither, anyone on the row above passes.
                    if ((person.getMomId() == null || !candidate.isFemale())
                            && (person.getDadId() == null || candidate.isFemale())
                            && person.getY() - 1 == candidate.getY()
                            && !FamilyTreeUtils.sameId(person.getMomId(), candidateId)
                            && !FamilyTreeUtils.sameId(person.getDadId(), candidateId)) {
                        candidates.add(candidate);
                    }
                }
            } else if (!down) {
                final List<Long> sameRow = FamilyTreeUtils.rowAt(person.getY());
                if (sameRow == null) {
                    return null;
                }
                final boolean hasMom = person.getMomId() != null;
                final boolean hasDad = person.getDadId() != null;
                for (int i = 0; i < sameRow.size(); i++) {
                    final Long candidateId = sameRow.get(i);
                    if (candidateId == null || candidateId == person.getId()) {
                        continue;
                    }
                    final Person candidate = personMap.get(candidateId);
                    if (candidate == null) {
                        continue;
                    }
                    if ((!hasMom || candidate.getMomId() == null) && (!hasDad || candidate.getDadId() == null)) {
                        candidates.add(candidate);
                    }
                }
            } else {
                // Child search: people on the row below who lack a parent of this person's gender.
                // A female person only gets candidates with no mom, a male one only those with no
                // dad.
                final List<Long> downRow = FamilyTreeUtils.rowAt(person.getY() + 1);
                if (downRow == null) {
                    return null;
                }
                for (int i = 0; i < downRow.size(); i++) {
                    final Long candidateId = downRow.get(i);
                    if (candidateId == null) {
                        continue;
                    }
                    final Person candidate = personMap.get(candidateId);
                    if (candidate == null) {
                        continue;
                    }
                    if (person.getY() + 1 == candidate.getY()
                            && (person.isFemale() ? (candidate.getMomId() == null) : (candidate.getDadId() == null))) {
                        candidates.add(candidate);
                    }
                }
            }
            return null;
        }
        @Override
        public final void onPostExecute(Object result) {
            super.onPostExecute(result);
            // If the activity was collected or is finishing when the background work ends, nothing
            // is shown and the progress dialog stays as it is.
            final MainActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.showProgress(false, false);
            RelativeFragment addFragment;
            // An empty candidate list goes straight to creating a new person; otherwise the user
            // picks from the list of existing people.
            if (candidates == null || candidates.size() >= 1) {
                final RelativeListFragment relativeSelectFragment = new RelativeListFragment();
                relativeSelectFragment.persons = candidates;
                addFragment = relativeSelectFragment;
            } else {
                addFragment = new AddPersonFragment();
            }
            // The two Boolean arguments differ by search direction: up passes FALSE, TRUE, down
            // passes TRUE, FALSE, and the sibling case passes FALSE, FALSE.
            if (up) {
                activity.showFragment(addFragment, person, Boolean.FALSE, Boolean.TRUE);
                return;
            }
            if (down) {
                activity.showFragment(addFragment, person, Boolean.TRUE, Boolean.FALSE);
                return;
            }
            activity.showFragment(addFragment, person, Boolean.FALSE, Boolean.FALSE);
        }
    }
    // region Override methods
    @Override
    public final void hideDialogs() {
        setPopupVisible(false);
    }
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch anywhere restarts the auto-hide countdown before the event is delivered.
        if (hideBar) {
            scheduleHide();
        }
        return super.dispatchTouchEvent(event);
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Migrates an older float text size into the int "text_size" key. For example, 16.0
        // becomes text_size 16, and the old key is reset to 0 so the migration runs only once.
        final float oldTextSize = prefs.getFloat("TEXT_SIZE", 0.0F);
        if (oldTextSize > 5) {
            prefs.edit().putFloat("TEXT_SIZE", 0).putInt("text_size", (int) oldTextSize).apply();
        }
        setContentView(R.layout.main);
        setupDisplayMetrics();
        zoomView = findViewById(R.id.zoom);
        moreButton = findViewById(R.id.more);
        areaView = findViewById(R.id.area);
        fragmentContainer = findViewById(R.id.fragment_container);
        stubPlus = findViewById(R.id.stub_plus);
        zoomView.setListener(new ActivityRef(this));
        zoomView.setOnClickListener(new ZoomClickListener(this));
        moreButton.setOnClickListener(new MoreClickListener(this));
        areaView.addOnLayoutChangeListener(new AreaLayoutListener(this));
        actionBar = findViewById(R.id.bar_action);
        moveButton = findViewById(R.id.move);
        addLineButton = findViewById(R.id.addLine);
        clearButton = findViewById(R.id.clear);
        selectedCountText = findViewById(R.id.tvSelectedCount);
        moveLeftButton = findViewById(R.id.moveLeft);
        moveRightButton = findViewById(R.id.moveRight);
        moveUpButton = findViewById(R.id.moveUp);
        moveDownButton = findViewById(R.id.moveDown);
        addParentIcon = findViewById(R.id.icAddParent);
        addParentText = findViewById(R.id.tvAddParent);
        addRelativeButton = findViewById(R.id.addRelative);
        addParentButton = findViewById(R.id.addParent);
        addSiblingButton = findViewById(R.id.addSibling);
        addChildButton = findViewById(R.id.addChild);
        editButton = findViewById(R.id.edit);
        selectTreeButton = findViewById(R.id.selectTree);
        markedText = getString(R.string.marked_);
        maleLabel = getString(R.string.i_male);
        femaleLabel = getString(R.string.i_female);
        parentLabel = getString(R.string.i_paren);
        addParentLabel = getString(R.string.add_parent);
        addMotherLabel = getString(R.string.add_mother);
        addFatherLabel = getString(R.string.add_father);
        treeHelper = new TreeHelper(this);
        moveButton.setOnClickListener(new MoveClickListener(this));
        moveLeftButton.setOnClickListener(new MoveLeftListener(this));
        moveRightButton.setOnClickListener(new MoveRightListener(this));
        clearButton.setOnClickListener(new ClearListener(this));
        moveUpButton.setOnClickListener(new MoveUpListener(this));
        moveDownButton.setOnClickListener(new MoveDownListener(this));
        addRelativeButton.setOnClickListener(new AddRelativeListener(this));
        addParentButton.setOnClickListener(new AddParentListener(this));
        addSiblingButton.setOnClickListener(new AddSiblingListener(this));
        addChildButton.setOnClickListener(new AddChildListener(this));
        editButton.setOnClickListener(new EditListener(this));
        selectTreeButton.setOnClickListener(new SelectTreeListener(this));
        addLineButton.setOnClickListener(new AddLineListener(this));
        // On first launch the bundled tree "d" is loaded and saved at once, the help dialog is
        // shown, and the flag is cleared. Later launches read the saved file.
        if (prefs.getBoolean("IS_FIRST_TIME", true)) {
            FamilyTreeUtils.loadData(this, "d");
            FamilyTreeUtils.saveData(this);
            showHelp();
            prefs.edit().putBoolean("IS_FIRST_TIME", false).apply();
        } else {
            FamilyTreeUtils.loadData(this, "family_tree.txt");
        }
        askForRate = prefs.getBoolean("ASK_FOR_RATE", true);
        // An intent the activity was started with, such as a shared file, is handled only after
        // the stored tree has loaded. That way onDataLoaded backs up the existing tree before
        // replacing it.
        if (getIntent() != null) {
            handleIntent(getIntent());
        }
        applySettings();
        new Handler().postDelayed(new AdSetupRunnable(this), 1234);
    }
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupDisplayMetrics();
    }
    @Override
    public final void onDestroy() {
        // Dialogs are dismissed and the references dropped before destruction so they do not
        // outlive the activity window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (helpDialog != null) {
            helpDialog.dismiss();
            helpDialog = null;
        }
        super.onDestroy();
    }
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored as the current one before handling, so later getIntent calls
        // return it.
        if (getIntent() == null) {
            return;
        }
        this.setIntent(intent);
        handleIntent(this.getIntent());
    }
    @Override
    public final void onPause() {
        // While paused is set, the menu does not open and import error toasts are suppressed. The
        // tree is saved on every pause.
        FamilyTreeUtils.saveData(this);
        if (zoomView != null) {
            zoomView.saveScale();
        }
        super.onPause();
    }
    @Override
    public final void onResume() {
        super.onResume();
        // Skips the reload when an import has just reloaded the tree. Trees with a version below 4
        // are laid out with the older-format flag.
        if (!importPending) {
            reloadTree(FamilyTreeUtils.tree.getVersion() < 4);
        }
        importPending = false;
        // Hides any progress dialog that is still open.
        showProgress(false, false);
    }
    @Override
    public final void onMenuKey() {
        // The menu does not open before the view exists, while finishing or while paused.
        if (zoomView == null || isFinishing() || paused) {
            return;
        }
        setPopupVisible(false);
        // The menu view and its listeners are created once; later presses only show the cached
        // dialog again.
        if (menuDialog == null) {
            final AlertDialog.Builder menuBuilder = new AlertDialog.Builder(this);
            menuBuilder.setCancelable(true);
            final View menuView = getLayoutInflater().inflate(R.layout.menu, null, false);
            menuView.findViewById(R.id.backups).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissMenu(MainActivity.this);
                    showFragment(new BackupsFragment(), null, null, null);
                }
            });
            menuView.findViewById(R.id.clearTree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current tree is backed up before being replaced by a new Data and saved,
                    // so the clear can be undone from a backup.
                    if (isFinishing()) {
                        return;
                    }
                    backupTree();
                    FamilyTreeUtils.tree = new Data();
                    FamilyTreeUtils.saveData(MainActivity.this);
                    reloadTree(false);
                    dismissMenu(MainActivity.this);
                }
            });
            menuView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissMenu(MainActivity.this);
                    // The tree and zoom are saved first, then ShareTask runs on a background
                    // thread while a cancelable progress dialog is shown.
                    showProgress(true, true);
                    FamilyTreeUtils.saveData(MainActivity.this);
                    if (zoomView != null) {
                        zoomView.saveScale();
                    }
                    if (zoomView != null) {
                        AsyncTask.execute(new ShareTask(MainActivity.this));
                    }
                }
            });
            menuView.findViewById(R.id.import_file).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissMenu(MainActivity.this);
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                    // Lets the user import either from a file or from text, using the two dialog
                    // buttons.
                    dialog.setMessage(FamilyTreeUtils.fromHtml(getString(R.string.import_pick)));
                    dialog.setPositiveButton(R.string.file, new ImportFileListener(MainActivity.this));
                    dialog.setNeutralButton(R.string.text, new ImportTextListener(MainActivity.this));
                    dialog.show();
                }
            });
            menuView.findViewById(R.id.export_file).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissMenu(MainActivity.this);
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                    dialog.setMessage(FamilyTreeUtils.fromHtml(getString(R.string.export_pick)));
                    dialog.setPositiveButton(R.string.file, new ExportFileListener(MainActivity.this));
                    dialog.setNeutralButton(R.string.text, new ExportTextListener(MainActivity.this));
                    dialog.show();
                }
            });
            // Rearranging runs after a backup, through FixTreeListener, FixTreeTask and
            // FixTreeDoneRunnable.
            menuView.findViewById(R.id.fixTree).setOnClickListener(new FixTreeListener(this));
            helpItem = menuView.findViewById(R.id.help);
            helpItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissMenu(MainActivity.this);
                    showHelp();
                }
            });
            menuView.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissMenu(MainActivity.this);
                    showFragment(new SettingsFragment(), null, null, null);
                }
            });
            menuView.findViewById(R.id.my_apps).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissMenu(MainActivity.this);
                    final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example%20Developer"));
                    // Opens the store app's publisher search when an app can handle it, otherwise
                    // the same search in a browser, and does nothing when neither resolves.
                    if (marketIntent.resolveActivity(getPackageManager()) == null) { // play store not installed?
                        final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:Example%20Developer"));
                        if (webIntent.resolveActivity(getPackageManager()) == null) { // no browser?
                            return;
                        }
                        startActivity(webIntent);
                        return;
                    }
                    startActivity(marketIntent);
                }
            });
            menuBuilder.setView(menuView);
            menuDialog = menuBuilder.create();
            menuDialog.setCanceledOnTouchOutside(true);
        }
        // Set on each show because hide_how_to can change after the dialog was built.
        helpItem.setVisibility(hideHowTo ? View.GONE : View.VISIBLE);
        menuDialog.show();
    }
    // endregion Override methods
    public static void loadCandidates(MainActivity activity, final Person person, boolean up, boolean down) {
        if (person == null) {
            return;
        }
        activity.showProgress(true, false);
        new CandidateLoader(activity, person, up, down).execute();
    }
    public final void applySettings() {
        // Copies display preferences into the tree view. Each getBoolean falls back to the view's
        // current value, so a missing key keeps the existing setting.
        if (prefs == null || zoomView == null) {
            return;
        }
        zoomView.compactNames = prefs.getBoolean("hide_second", zoomView.compactNames);
        zoomView.initialsOnly = prefs.getBoolean("hide_third", zoomView.initialsOnly);
        zoomView.colorByGender = prefs.getBoolean("color_names", zoomView.colorByGender);
        zoomView.showGender = prefs.getBoolean("ADD_SYMBOL", zoomView.showGender);
        zoomView.genderBeforeName = prefs.getBoolean("IS_BEFORE", zoomView.genderBeforeName);
        zoomView.showDates = prefs.getBoolean("dates", zoomView.showDates);
        zoomView.longDates = prefs.getBoolean("date_full", zoomView.longDates);
        zoomView.showTextDates = prefs.getBoolean("custom_text", zoomView.showTextDates);
        zoomView.showNotes = prefs.getBoolean("notes", zoomView.showNotes);
        hideBar = prefs.getBoolean("hide_bar", true);
        hideBarTime = prefs.getInt("hide_bar_time", 10);
        hideHowTo = prefs.getBoolean("hide_how_to", false);
        zoomView.refreshText();
        // The text size comes from the view's own prefs. Existing labels are resized only when the
        // value changed, for example from 14 to 18.
        final float oldTextSize = zoomView.textSize;
        zoomView.textSize = zoomView.prefs.getInt("text_size", zoomView.textSize);
        if (oldTextSize != zoomView.textSize) {
            if (zoomView.viewsById != null) {
                for (final Long key : zoomView.viewsById.keySet()) {
                    if (key == null) {
                        continue;
                    }
                    zoomView.viewsById.get(key).setTextSize(zoomView.textSize);
                }
            }
        }
    }
    /**
     * Applies a parsed tree. A null tree reports onDismiss. A version above 4 is not applied;
     * instead a lasting snackbar offers an update. Otherwise the current tree is backed up and
     * replaced.
     */
    public final void onDataLoaded(final Data data, final FamilyTreeUtils.TreeCallback callback) {
        if (data == null) {
            callback.onDismiss();
            return;
        }
        if (data.getVersion() > 4) {
            showSnackbar(R.string.new_version, R.string.update, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateApp();
                }
            });
        } else {
            // Clearing rows makes reloadTree run LayoutTask, and a version below 4 is passed on as
            // the older-format flag.
            boolean isVersion3 = data.getVersion() < 4;
            backupTree();
            FamilyTreeUtils.tree = data;
            FamilyTreeUtils.rows = null;
            reloadTree(isVersion3);
        }
        // onConfirm runs in both branches, including when the newer-version tree was not applied.
        callback.onConfirm();
    }
    public static void dismissMenu(MainActivity activity) {
        final AlertDialog alertDialog = activity.menuDialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }
    /**
     * Serializes the current tree with Java object serialization into app-private storage and
     * returns the file name, which FixTreeTask keeps for undo. The people count in the name is 0
     * when the people map cannot be read; a tree of 12 people gives "backup_<stamp>_12_ppl.txt".
     */
    public final String backupTree() {
        int count = 0;
        try {
            count = FamilyTreeUtils.getPeopleMap().size();
        } catch (Exception e) {
            // ignored
        }
        final String backupFileName = String.format("backup_%s_%s_ppl.txt", Formats.stampFormat.format(new Date()), count);
        final Data tree = FamilyTreeUtils.tree;
        try (FileOutputStream fileStream = openFileOutput(backupFileName, MODE_PRIVATE);
             ObjectOutputStream objectStream = new ObjectOutputStream(fileStream)) {
            objectStream.writeObject(tree);
        } catch (Exception e) {
            // ignored
        }
        // The name is returned even when writing failed, since the exception is swallowed.
        return backupFileName;
    }
    /**
     * Moves the selection one column left and redraws. Outside multi-select mode only
     * selectedPerson moves. In mode 3 each selected person moves separately. If nothing moved, a
     * column is opened at the left edge and the method retries once.
     */
    public final void shiftLeft(boolean secondAttempt) {
        int oldX;
        boolean changed = false;
        if (selectedPersons == null || mode != 3) {
            oldX = selectedPerson.getX();
            List<Long> row = FamilyTreeUtils.rowAt(selectedPerson.getY());
            FamilyTreeUtils.movePerson(selectedPerson.getX() - 1, selectedPerson, row);
            changed = oldX != selectedPerson.getX();
        } else {
            // Sorted by x and processed leftmost first, so each person moves toward a slot that
            // earlier moves in the group may already have touched.
            Collections.sort(selectedPersons, Formats.personXComparator);
            for (int i = 0; i < selectedPersons.size(); i++) {
                final Person person = selectedPersons.get(i);
                oldX = person.getX();
                List<Long> row = FamilyTreeUtils.rowAt(person.getY());
                int toShift = person.getX() - 1;
                // Targets outside the row are skipped; a person at x 0 cannot move to -1.
                if (row == null || toShift < 0 || toShift > row.size() - 1) {
                    continue;
                }
                Long otherId = row.get(toShift);
                // A person is not moved onto a slot held by another selected person, so members of
                // the group are never swapped with each other.
                if (otherId != null) {
                    Person other = FamilyTreeUtils.getPerson(otherId);
                    if (other != null && selectedPersons.contains(other)) {
                        continue;
                    }
                }
                FamilyTreeUtils.movePerson(toShift, person, row);
                // changed records whether any move happened and is not reset once true.
                if (!changed) {
                    changed = oldX != person.getX();
                }
            }
        }
        // Opens a free column at the left of every row: a null is appended, then bubbled to index
        // 0 by swaps. For example [A, B] becomes [A, B, null], then [A, null, B], then [null, A,
        // B]. The second attempt passes true, so this happens at most once per call.
        if (!changed && !secondAttempt) {
            for (int t = 0; t < FamilyTreeUtils.rows.size(); t++) {
                final List<Long> row = FamilyTreeUtils.rows.get(t);
                row.add(null);
                for (int i = row.size() - 1; i > 0; i--) {
                    FamilyTreeUtils.swapPeople(i, i - 1, row);
                }
            }
            shiftLeft(true);
            return;
        }
        reloadTree(false);
    }
    public final void shiftRight(boolean secondAttempt) {
        int oldX;
        boolean changed = false;
        if (selectedPersons == null || mode != 3) {
            oldX = selectedPerson.getX();
            List<Long> row = FamilyTreeUtils.rowAt(selectedPerson.getY());
            FamilyTreeUtils.movePerson(selectedPerson.getX() + 1, selectedPerson, row);
            changed = oldX != selectedPerson.getX();
        } else {
            Collections.sort(selectedPersons, Formats.personXComparator);
            // Processed rightmost first, mirroring shiftLeft.
            for (int i = selectedPersons.size() - 1; i > -1; i--) {
                final Person person = selectedPersons.get(i);
                oldX = person.getX();
                List<Long> row = FamilyTreeUtils.rowAt(person.getY());
                int toShift = person.getX() + 1;
                if (row == null || toShift < 0 || toShift > row.size() - 1) {
                    continue;
                }
                Long otherId = row.get(toShift);
                if (otherId != null) {
                    Person other = FamilyTreeUtils.getPerson(otherId);
                    if (other != null && selectedPersons.contains(other)) {
                        continue;
                    }
                }
                FamilyTreeUtils.movePerson(toShift, person, row);
                if (!changed) {
                    changed = oldX != person.getX();
                }
            }
        }
        // Appending a null to every row opens a free column on the right, e.g. [A, B] becomes [A,
        // B, null], before the single retry.
        if (!changed && !secondAttempt) {
            for (int i = 0; i < FamilyTreeUtils.rows.size(); i++) {
                final List<Long> row = FamilyTreeUtils.rows.get(i);
                row.add(null);
            }
            shiftRight(true);
            return;
        }
        reloadTree(false);
    }
    /**
     * Redraws the tree from the shared state. With no people, it shows the add button and resets
     * the zoom view and rows; otherwise it hides the add button.
     */
    public final void reloadTree(boolean importFromVersion3) {
        if (FamilyTreeUtils.getPeopleMap().isEmpty()) {
            if (stubPlus != null) {
                stubPlus.setVisibility(View.VISIBLE);
            }
            plusButton = findViewById(R.id.btnPlus);
            if (plusButton != null) {
                plusButton.setVisibility(View.VISIBLE);
                plusButton.setOnClickListener(new PlusClickListener(this));
            }
            // Resets zoom, offset and text size to their defaults. With the scale back at 1, the
            // computed width and height equal minWidth and minHeight.
            if (zoomView != null) {
                zoomView.textSize = 14;
                zoomView.scaleX = 1;
                zoomView.scaleY = 1;
                zoomView.offsetX = 0;
                zoomView.offsetY = 0;
                zoomView.setX(0);
                zoomView.setY(zoomView.offsetY);
                zoomView.saveScale();
                final ViewGroup.LayoutParams params = zoomView.getLayoutParams();
                int width = (int) (zoomView.minWidth * zoomView.scaleX);
                params.width = width >= zoomView.minWidth ? width : zoomView.minWidth;
                int height = (int) (zoomView.minHeight * zoomView.scaleY);
                params.height = height >= zoomView.minHeight ? height : zoomView.minHeight;
                zoomView.removeAllViews();
            }
            // Null rows make the code below start LayoutTask instead of rebuildGrid.
            FamilyTreeUtils.rows = null;
        } else {
            if (plusButton != null) {
                plusButton.setVisibility(View.GONE);
            }
        }
        if (zoomView == null) {
            return;
        }
        // The id-to-view map is rebuilt on every reload. Rows are computed by LayoutTask when
        // missing; otherwise only the grid is rebuilt.
        zoomView.viewsById = new HashMap<>();
        if (FamilyTreeUtils.rows == null) {
            zoomView.new LayoutTask().execute(importFromVersion3);
        } else {
            zoomView.rebuildGrid();
        }
    }
    /**
     * true shows the action bar with the more button moved above it, and starts the auto-hide
     * timer only if the bar was hidden. false anchors the more button to the bottom, clears the
     * popup flag of the selection, empties selectedPersons and hides the bar.
     */
    public final void setPopupVisible(boolean selected) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) moreButton.getLayoutParams();
        if (selected) {
            if (layoutParams != null) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                layoutParams.addRule(RelativeLayout.ABOVE, actionBar.getId());
            }
            // An already visible bar returns here without restarting the hide timer; touches
            // restart it through dispatchTouchEvent.
            if (actionBar.getVisibility() == View.VISIBLE) {
                return;
            }
            actionBar.setVisibility(View.VISIBLE);
            scheduleHide();
        } else {
            if (layoutParams != null) {
                layoutParams.addRule(RelativeLayout.ABOVE, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            }
            if (selectedPerson != null) {
                selectedPerson.popup = false;
            }
            // This loop leaves selectedPerson pointing at the last entry of the old selection.
            if (selectedPersons != null && selectedPersons.size() > 1) {
                for (int i = 0; i < selectedPersons.size(); i++) {
                    selectedPerson = selectedPersons.get(i);
                    selectedPerson.popup = false;
                }
            }
            selectedPersons = new ArrayList<>();
            zoomView.refreshText();
            actionBar.setVisibility(View.GONE);
        }
    }
    /**
     * Recomputes mode and the button set after the selection changes. More than one person gives
     * mode 3. Exactly one gives mode 0 and a fresh isOrphan; for several people isOrphan keeps its
     * earlier value.
     */
    public final void onSelectionChanged() {
        if (selectedPersons == null || selectedPersons.size() < 1) {
            setPopupVisible(false);
            return;
        }
        if (selectedPersons.size() > 1) {
            mode = 3;
        }
        if (selectedPersons.size() == 1) {
            selectedPerson = selectedPersons.get(0);
            if (selectedPerson == null) {
                setPopupVisible(false);
                return;
            }
            // isolated: no valid id, or neither parents nor children
            isOrphan = !(selectedPerson.getId() != Long.MIN_VALUE
                    && (selectedPerson.getMomId() != null || selectedPerson.getDadId() != null
                    || FamilyTreeUtils.getChildren(selectedPerson).size() > 0));
            mode = 0;
        }
        // Marks every selected person as popup, walking backwards so selectedPerson ends on index
        // 0.
        for (int i = selectedPersons.size() - 1; i > -1; i--) {
            selectedPerson = selectedPersons.get(i);
            selectedPerson.popup = true;
        }
        setPopupVisible(true);
        updateButtons();
    }
    /**
     * Shows or hides each action button for the current mode and selection. Modes 2 and 0 return
     * early with their own full set. Modes 1 and 3 fall through to the tail that hides the edit
     * and add buttons.
     */
    public final void updateButtons() {
        if (selectedPerson == null) {
            return;
        }
        boolean showAsOrphan = isOrphan;
        zoomView.refreshText();
        // The count label appears only for more than one selected person, formatted with
        // markedText.
        if (selectedPersons == null || selectedPersons.size() == 1) {
            selectedCountText.setText("");
            selectedCountText.setVisibility(View.INVISIBLE);
        } else {
            selectedCountText.setVisibility(View.VISIBLE);
            selectedCountText.setText(String.format(markedText, selectedPersons.size()));
        }
        // Move arrows for one person. Left and right are always offered. Up and down appear only
        // for isolated people: up when not on row 0, or on row 0 only if the person's id is found
        // in that row; down likewise for the last row.
        if (mode == 1) {
            List<Long> row = FamilyTreeUtils.rows.get(selectedPerson.getY());
            moveLeftButton.setVisibility(View.VISIBLE);
            moveRightButton.setVisibility(View.VISIBLE);
            if (showAsOrphan) {
                boolean canMove = selectedPerson.getY() > 0;
                if (!canMove && selectedPerson.getY() == 0 && row != null) {
                    for (int i = 0; i < row.size(); i++) {
                        Long candidateId = row.get(i);
                        canMove = candidateId != null && FamilyTreeUtils.sameId(candidateId, selectedPerson.getId());
                        if (canMove) {
                            break;
                        }
                    }
                }
                moveUpButton.setVisibility(canMove ? View.VISIBLE : View.GONE);
                canMove = selectedPerson.getY() < FamilyTreeUtils.rows.size() - 1;
                if (!canMove && selectedPerson.getY() == FamilyTreeUtils.rows.size() - 1 && row != null) {
                    for (int i = 0; i < row.size(); i++) {
                        Long candidateId = row.get(i);
                        canMove = candidateId != null && FamilyTreeUtils.sameId(candidateId, selectedPerson.getId());
                        if (canMove) {
                            break;
                        }
                    }
                }
                moveDownButton.setVisibility(canMove ? View.VISIBLE : View.GONE);
                addLineButton.setVisibility(View.GONE);
            } else {
                moveUpButton.setVisibility(View.GONE);
                moveDownButton.setVisibility(View.GONE);
                addLineButton.setVisibility(View.VISIBLE);
            }
            selectTreeButton.setVisibility(View.GONE);
            moveButton.setVisibility(View.GONE);
        } else if (mode == 2) {
            addParentButton.setVisibility(View.VISIBLE);
            addSiblingButton.setVisibility(View.VISIBLE);
            addChildButton.setVisibility(View.VISIBLE);
            if (selectedPerson.getDadId() == null && selectedPerson.getMomId() == null) {
                addParentIcon.setText(parentLabel);
                addParentText.setText(addParentLabel);
            } else if (selectedPerson.getDadId() == null) {
                addParentIcon.setText(maleLabel);
                addParentText.setText(addFatherLabel);
            } else if (selectedPerson.getMomId() != null) {
                addParentButton.setVisibility(View.GONE);
            } else {
                addParentIcon.setText(femaleLabel);
                addParentText.setText(addMotherLabel);
            }
            addLineButton.setVisibility(View.GONE);
            selectTreeButton.setVisibility(View.GONE);
            moveButton.setVisibility(View.GONE);
            moveLeftButton.setVisibility(View.GONE);
            moveRightButton.setVisibility(View.GONE);
            moveUpButton.setVisibility(View.GONE);
            moveDownButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            addRelativeButton.setVisibility(View.GONE);
            return;
        } else if (mode == 3 && selectedPersons != null) {
            moveLeftButton.setVisibility(View.VISIBLE);
            moveRightButton.setVisibility(View.VISIBLE);
            addLineButton.setVisibility(View.GONE);
            selectTreeButton.setVisibility(View.GONE);
            moveButton.setVisibility(View.GONE);
            moveDownButton.setVisibility(View.GONE);
            moveUpButton.setVisibility(View.GONE);
        } else {
            moveLeftButton.setVisibility(View.GONE);
            moveUpButton.setVisibility(View.GONE);
            moveDownButton.setVisibility(View.GONE);
            moveRightButton.setVisibility(View.GONE);
            addParentButton.setVisibility(View.GONE);
            addSiblingButton.setVisibility(View.GONE);
            addChildButton.setVisibility(View.GONE);
            addLineButton.setVisibility(View.GONE);
            moveButton.setVisibility(View.VISIBLE);
            addRelativeButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            selectTreeButton.setVisibility(showAsOrphan ? View.GONE : View.VISIBLE);
            return;
        }
        // Shared tail for modes 1 and 3.
        editButton.setVisibility(View.GONE);
        addRelativeButton.setVisibility(View.GONE);
        addParentButton.setVisibility(View.GONE);
        addSiblingButton.setVisibility(View.GONE);
        addChildButton.setVisibility(View.GONE);
    }
    /**
     * The tips button opens the tip at the stored TIP_INDEX, or 0 when prefs is null. The dialog
     * is kept in helpDialog for onDestroy.
     */
    public final void showHelp() {
        if (isFinishing()) {
            return;
        }
        final AlertDialog.Builder dialogHelp = new AlertDialog.Builder(this);
        dialogHelp.setCancelable(true);
        dialogHelp.setMessage(FamilyTreeUtils.fromHtml(getString(R.string.help)));
        dialogHelp.setPositiveButton(R.string.tips, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showTip(MainActivity.this, prefs == null ? 0 : prefs.getInt("TIP_INDEX", 0));
            }
        });
        dialogHelp.setNeutralButton(R.string.close, null);
        helpDialog = dialogHelp.create();
        helpDialog.setCanceledOnTouchOutside(true);
        helpDialog.show();
    }
    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        final String type = intent.getType();
        // A plain launch, with no data and either no action or ACTION_MAIN, carries nothing to
        // import.
        if (intent.getData() == null && (action == null || Intent.ACTION_MAIN.equals(action))) {
            return;
        }
        String content = null;
        // Shared plain text is used as the import content. A data URI, or the first clip item when
        // it holds a URI, replaces it with the file's contents.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                content = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        }
        DocumentFile documentFile = null;
        if (intent.getData() != null) {
            documentFile = DocumentFile.fromSingleUri(this, intent.getData());
        } else if (intent.getClipData() != null && intent.getClipData().getItemAt(0).getUri() != null) {
            documentFile = DocumentFile.fromSingleUri(this, intent.getClipData().getItemAt(0).getUri());
        }
        if (documentFile != null) {
            content = readUri(documentFile.getUri());
        }
        // On failure a long toast is shown unless the activity is finishing or paused. On success
        // importPending stops onResume from reloading a second time.
        importJson(content, new FamilyTreeUtils.TreeCallback() {
            @Override
            public void onDismiss() {
                if (!isFinishing() && !paused) {
                    Toast.makeText(MainActivity.this, R.string.err_import, Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onConfirm() {
                importPending = true;
            }
        });
    }
    /**
     * Parses JSON into Data and passes it to onDataLoaded; empty input or a parse error reports
     * onDismiss instead. Any text before the first "{" is cut off, so "Tree: {...}" parses as
     * "{...}". The shared Gson instance is created on first use.
     */
    public final void importJson(String json, FamilyTreeUtils.TreeCallback treeCallback) {
        if (TextUtils.isEmpty(json)) {
            treeCallback.onDismiss();
            return;
        }
        int start = json.indexOf("{");
        if (start > 0) {
            json = json.substring(start);
        }
        if (FamilyTreeUtils.gson == null) {
            FamilyTreeUtils.gson = new Gson();
        }
        Data data;
        try {
            data = FamilyTreeUtils.gson.fromJson(json.trim(), Data.class);
        } catch (Exception ex) {
            treeCallback.onDismiss();
            return;
        }
        onDataLoaded(data, treeCallback);
    }
    /**
     * Uses a single reusable dialog. The cancelable flag takes effect only when the dialog is
     * first created, and hiding instead of dismissing keeps it for the next call.
     */
    public final void showProgress(boolean show, boolean cancelable) {
        if (isFinishing()) {
            return;
        }
        if (show) {
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(MainActivity.this, null, getString(R.string.loading), true, cancelable);
            } else {
                progressDialog.show();
            }
        } else if (progressDialog != null) {
            progressDialog.hide();
        }
    }
    /**
     * Reads the whole content behind a URI as one string. readLine drops line breaks, so "a\nb"
     * becomes "ab". A null URI gives "", and a read error returns what was read so far.
     */
    public final String readUri(Uri file) {
        final StringBuilder sb = new StringBuilder();
        if (file == null) {
            return "";
        }
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = getContentResolver().openInputStream(file);
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception ex) {
            // ignored, returns what was read so far
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return sb.toString();
    }
    /**
     * Only runs when auto-hide is on and the bar is showing. Each call cancels the previous timer,
     * so only the latest schedule fires.
     */
    public final void scheduleHide() {
        if (!hideBar || actionBar.getVisibility() != View.VISIBLE) {
            return;
        }
        if (hideTimer != null) {
            hideTimer.cancel();
        }
        hideTask = new TimerTask() {
            @Override
            public void run() {
                final Runnable hideRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setPopupVisible(false);
                    }
                };
                // Timer tasks run on the timer's own thread, so hiding is posted to the UI thread
                // where views may be changed.
                runOnUiThread(hideRunnable);
            }
        };
        hideTimer = new Timer();
        // hideBarTime is in seconds; the default 10 becomes 10000 ms.
        hideTimer.schedule(hideTask, hideBarTime * 1000);
    }
    /**
     * The update action stays until dismissed; other snackbars use the long duration. Errors while
     * building the snackbar are ignored.
     */
    public final void showSnackbar(@StringRes int message, @StringRes int action, View.OnClickListener listener) {
        if (isFinishing() || areaView == null) {
            return;
        }
        final int duration = action == R.string.update ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG;
        try {
            final Snackbar snackbar = Snackbar.make(areaView, message, duration);
            snackbar.setAction(action, listener);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            snackbar.show();
        } catch (Throwable ex) {
            // ignored
        }
    }
    /**
     * Stores the display density and derived sizes in FamilyTreeUtils. The minimum cell height is
     * 24 dp in pixels, e.g. 48 at density 2.0. Spacing comes from the ad_height dimension.
     */
    @Override
    public final void setupDisplayMetrics() {
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        FamilyTreeUtils.scale = metrics.density;
        FamilyTreeUtils.cellMinHeight = (int) (24 * FamilyTreeUtils.scale);
        final Resources resources = getResources();
        FamilyTreeUtils.spacing = resources.getDimensionPixelSize(R.dimen.ad_height);
    }
    /**
     * Only a successful result for request code 214 that carries data is handled, as an import
     * intent.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == 214) {
                handleIntent(data);
            }
        }
    }
    /**
     * Back first leaves modes other than 0 and 3 by returning to 0, then closes a visible action
     * bar, and only after that falls back to the default behaviour.
     */
    @Override
    public final void onBackPressed() {
        if (isFinishing()) {
            super.onBackPressed();
            return;
        }
        if (mode != 0 && mode != 3) {
            mode = 0;
            updateButtons();
            return;
        }
        if (actionBar.getVisibility() == View.VISIBLE) {
            setPopupVisible(false);
            if (zoomView != null) {
                zoomView.refreshText();
            }
            return;
        }
        super.onBackPressed();
    }
    /**
     * Writes the bitmap as tree.png to app files, or to cache when the files directory is missing,
     * and returns a FileProvider URI using the package name plus ".file", or null on failure. The
     * bitmap is recycled in every case after a non-null input, so the caller must not use it
     * afterwards.
     */
    public final Uri saveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Uri uri = null;
        try {
            File folder = getFilesDir();
            if (folder == null || !folder.exists()) {
                folder = getCacheDir();
            }
            if (folder == null || !folder.exists()) {
                return null;
            }
            File bmpFile = new File(folder, "tree.png");
            // An existing tree.png is deleted first, so each call replaces the previous image.
            if (bmpFile.exists()) {
                bmpFile.delete();
            }
            try (FileOutputStream os = new FileOutputStream(bmpFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.flush();
            }
            uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".file", bmpFile);
        } catch (Exception ex) {
            // ignored
        }
        bitmap.recycle();
        return uri;
    }

    /**
     * Shows one tip and saves the next index so the tips continue on the next open. An index past
     * the end wraps to 0: with 5 tips, index 5 shows tip 0 and stores 1. A negative index or an
     * empty array shows nothing. The tips array is loaded once and cached.
     */
    public static void showTip(MainActivity activity, int index) {
        if (index < 0) {
            return;
        }
        if (activity.tips == null) {
            activity.tips = activity.getResources().getStringArray(R.array.tips);
            if (activity.tips == null || activity.tips.length < 1) {
                return;
            }
        }
        index = index < activity.tips.length ? index : 0;
        final int i = index + 1;
        activity.prefs.edit().putInt("TIP_INDEX", i).apply();
        final AlertDialog.Builder dialogHelp = new AlertDialog.Builder(activity);
        dialogHelp.setCancelable(true);
        dialogHelp.setMessage(FamilyTreeUtils.fromHtml(activity.tips[index]));
        dialogHelp.setPositiveButton(R.string.next, new TipNextListener(activity, i));
        dialogHelp.setNeutralButton(R.string.close, null);
        dialogHelp.show().setCanceledOnTouchOutside(true);
    }
}

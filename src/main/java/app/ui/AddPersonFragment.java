/*
 * Form fragment for adding a new person, or editing an existing one, in the family tree held in
 * the static state of FamilyTreeUtils. onCreateView binds the views; onActivityCreated fills the
 * form from the person, sets default picker dates, wires the buttons and sets the title from
 * whichever relative (parent, sibling or child) is set. The date picker listeners store a picked
 * timestamp as the tag of bornText or diedText. savePerson reads the form, rejects conflicting
 * parent links, links the person to the relative, places it in the shared row grid, rebuilds the
 * parent-to-children maps, reloads the tree and closes the form. Views must be created and
 * updateGenderTabs must have built the tabs before savePerson runs.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import app.familytree.util.FamilyTreeUtils;
import app.familytree.util.Formats;
import tasks.ReviewPromptRunnable;

import com.blogspot.fentaro.familytree.MainActivity;
import com.blogspot.fentaro.familytree.R;
import com.blogspot.fentaro.familytree.model.Data;
import com.blogspot.fentaro.familytree.model.Person;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Fields are public so the static helpers here and the separate listener classes, such as
 * BornDateSetListener, can read and write the form state directly.
 */
public class AddPersonFragment extends RelativeFragment {

    public static final int DEFAULT_FLAG = 0x00;
    /**
     * Stays null while adding until savePerson creates it; edit mode needs it set before
     * onActivityCreated, which reads its parent ids without a null check.
     */
    public Person person;
    public EditText nameInput;

    /**
     * Integer.MIN_VALUE marks a picker field as unset; onActivityCreated replaces any triple that
     * holds it with a default, so a picker always opens on a real date.
     */
    public int bornYear = Integer.MIN_VALUE;
    public int bornMonth = Integer.MIN_VALUE;
    public int bornDay = Integer.MIN_VALUE;
    /**
     * Its tag holds the picked timestamp as a Long, or null when the shown text is free text;
     * savePerson checks the tag first. diedText follows the same rule.
     */
    public TextView bornText;
    public int diedYear = Integer.MIN_VALUE;
    public int diedMonth = Integer.MIN_VALUE;
    public int diedDay = Integer.MIN_VALUE;
    public TextView diedText;
    public EditText notesInput;
    public TextView fatherText;
    public View dadWrap;
    public TextView motherText;
    public View momWrap;
    public View deleteButton, deleteMomButton, deleteDadButton, helpButton;
    /**
     * Set by the remove buttons in edit mode; savePerson clears the matching parent id and they
     * also force the parent maps to be rebuilt.
     */
    public boolean dadRemoved;
    public boolean momRemoved;
    public TabLayout genderTabs;
    public TabLayout.Tab maleTab;
    public TabLayout.Tab femaleTab;
    /**
     * colorNames comes from the "color_names" preference (default true) and tints the name field;
     * defaultFemale preselects the woman tab when adding a parent for a child that has a dad but
     * no mom.
     */
    public boolean colorNames, defaultFemale;
    public String deleteLabel;
    public String customLabel;
    /**
     * In edit mode the existing person is updated instead of created, the parent rows and delete
     * button are shown, and the grid position is left alone.
     */
    public boolean isEditMode;
    /**
     * Compared with the saved gender at the end of savePerson; a difference forces the parent maps
     * to be rebuilt.
     */
    public boolean wasFemale;

    /**
     * Does nothing once the activity is gone. Progress is shown first; on a parent conflict the
     * overridden showAlreadyHasParentError hides it and the form stays open, otherwise the method
     * ends by reloading the tree and popping the fragment.
     */
    public static void savePerson(final AddPersonFragment fragment) {
        if (!fragment.isActivityGone()) {
            ((MainActivity) fragment.getActivity()).showProgress(true, true);
            FamilyTreeUtils.hideKeyboardFromView(fragment.nameInput);

            // Pending parent removals are applied first, so every later step sees the person
            // without those links.
            if (!fragment.isEditMode) {
                fragment.person = new Person();
            } else {
                if (fragment.dadRemoved) {
                    fragment.person.setDadId(null);
                }
                if (fragment.momRemoved) {
                    fragment.person.setMomId(null);
                }
            }
            // The trimmed name is stored as is; an empty name is not rejected here.
            fragment.person.setName(fragment.nameInput.getText().toString().trim());
            boolean canAdd = true;
            // With no child relative, the only check needed is a gender change in edit mode.
            // isFemale still reports the old gender here, because setFemale runs only after the
            // check.
            if (fragment.child == null) {
                if (fragment.isEditMode) {
                    // Each child must move to the other parent slot. Example: a woman with child C
                    // switching to man fails with an error if C already has a dad; otherwise C's
                    // mom id is cleared and C's dad id becomes this person's id. The first child
                    // that blocks the change stops the loop.
                    if (fragment.person.isFemale() != fragment.femaleTab.isSelected()) {
                        ArrayList<Person> kids = FamilyTreeUtils.getChildren(fragment.person);
                        boolean removePrevious = true;
                        for (Person child : kids) {
                            if (fragment.person.isFemale()) {
                                if (child.getDadId() != null) {
                                    removePrevious = false;
                                    fragment.showAlreadyHasParentError(child.getName(), false);
                                    canAdd = false;
                                    break;
                                }
                            } else {
                                if (child.getMomId() != null) {
                                    removePrevious = false;
                                    fragment.showAlreadyHasParentError(child.getName(), true);
                                    canAdd = false;
                                    break;
                                }
                            }
                        }
                        // Children are moved only when none of them blocked, so a conflict leaves
                        // every child untouched.
                        if (removePrevious) {
                            for (Person child : kids) {
                                if (fragment.person.isFemale()) {
                                    child.setMomId(null);
                                    child.setDadId(fragment.person.getId());
                                } else {
                                    child.setDadId(null);
                                    child.setMomId(fragment.person.getId());
                                }
                            }
                        }
                    }
                }
                // Gender is written only when no conflict was found.
                if (canAdd) {
                    fragment.person.setFemale(fragment.femaleTab.isSelected());
                }
            } else if (fragment.femaleTab.isSelected()) {
                if (fragment.child.getMomId() != null) {
                    canAdd = false;
                    fragment.showAlreadyHasParentError(fragment.child.getName(), true);
                } else {
                    fragment.person.setFemale(fragment.femaleTab.isSelected());
                }
            } else if (fragment.child.getDadId() != null) {
                canAdd = false;
                fragment.showAlreadyHasParentError(fragment.child.getName(), false);
            } else {
                fragment.person.setFemale(fragment.femaleTab.isSelected());
            }

            if (canAdd) {
                // A picked timestamp wins and leaves the free text as it was; with no tag, the
                // view's text becomes the free text and the timestamp is cleared. The died date
                // follows the same rule.
                Long date = (Long) fragment.bornText.getTag();
                if (date != null) {
                    fragment.person.setBorn(date);
                } else {
                    fragment.person.setBornTxt(fragment.bornText.getText().toString().trim());
                    fragment.person.setBorn(null);
                }
                date = (Long) fragment.diedText.getTag();
                if (date != null) {
                    fragment.person.setDied(date);
                } else {
                    fragment.person.setDiedTxt(fragment.diedText.getText().toString().trim());
                    fragment.person.setDied(null);
                }
                fragment.person.setNotes(fragment.notesInput.getText().toString().trim());
                // Only new people are added to the shared tree, and only when FamilyTreeUtils.tree
                // exists.
                if (!fragment.isEditMode) {
                    Data data = FamilyTreeUtils.tree;
                    if (data != null) {
                        data.addPerson(fragment.person);
                    }
                }
                // A parent relative puts the person one row below it (y + 1), in the mom or dad
                // slot chosen by the parent's gender.
                if (fragment.parent != null || fragment.sibling != null || fragment.child != null) {
                    if (fragment.parent != null) {
                        if (fragment.parent.isFemale()) {
                            fragment.person.setMomId(fragment.parent.getId());
                        } else {
                            fragment.person.setDadId(fragment.parent.getId());
                        }
                        fragment.person.setY(fragment.parent.getY() + 1);
                    } else if (fragment.sibling != null) {
                        if (fragment.sibling.getMomId() != null) {
                            fragment.person.setMomId(fragment.sibling.getMomId());
                        }
                        if (fragment.sibling.getDadId() != null) {
                            fragment.person.setDadId(fragment.sibling.getDadId());
                        }
                        fragment.person.setY(fragment.sibling.getY());
                        if (FamilyTreeUtils.unionsMap == null) {
                            FamilyTreeUtils.unionsMap = new HashMap<>();
                        }
                        ArrayList<Long> unions = FamilyTreeUtils.unionsMap.get(fragment.sibling.getId());
                        if (unions == null) {
                            unions = new ArrayList<>();
                        }
                        unions.add(fragment.person.getId());
                        FamilyTreeUtils.unionsMap.put(fragment.sibling.getId(), unions);
                        unions = FamilyTreeUtils.unionsMap.get(fragment.person.getId());
                        if (unions == null) {
                            unions = new ArrayList<>();
                        }
                        unions.add(fragment.sibling.getId());
                        FamilyTreeUtils.unionsMap.put(fragment.person.getId(), unions);
                    } else {
                        if (fragment.person.isFemale()) {
                            fragment.child.setMomId(fragment.person.getId());
                        } else {
                            fragment.child.setDadId(fragment.person.getId());
                        }
                        fragment.person.setY(fragment.child.getY() - 1);
                        // Every person listed under the child in unionsMap who sits on the child's
                        // row also gets this person as mom or dad, but only where that slot is
                        // still empty.
                        if (FamilyTreeUtils.unionsMap != null) {
                            ArrayList<Long> unions = FamilyTreeUtils.unionsMap.get(fragment.child.getId());
                            if (unions != null) {
                                Person partner;
                                for (int i = 0; i < unions.size(); i++) {
                                    partner = FamilyTreeUtils.getPerson(unions.get(i));
                                    if (partner != null) {
                                        if (partner.getY() == fragment.child.getY()) {
                                            if (fragment.person.isFemale()) {
                                                if (partner.getMomId() == null) {
                                                    partner.setMomId(fragment.person.getId());
                                                }
                                            } else {
                                                if (partner.getDadId() == null) {
                                                    partner.setDadId(fragment.person.getId());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no relative, a new person starts at column 0 of row 0; an edited person
                    // keeps its position.
                    if (!fragment.isEditMode) {
                        fragment.person.setY(0);
                        fragment.person.setX(0);
                    }
                }

                boolean rebuildParents;
                if (fragment.isEditMode) {
                    // Edit mode never moves the person in the grid; the maps are rebuilt only when
                    // the gender changed or a parent link was removed.
                    FamilyTreeUtils.maxRowWidth = -1;
                    rebuildParents = fragment.wasFemale != fragment.person.isFemale()
                            || fragment.momRemoved || fragment.dadRemoved;
                } else {
                    // rows is the grid: each row is a list of person ids indexed by x, with null
                    // for an empty slot, and rowAt(y) fetches row y. midIndex is the preferred
                    // column: the parent's column, one right of the sibling (sibling at x = 3
                    // gives 4), the child's column, or else half of maxRowWidth.
                    if (FamilyTreeUtils.rows != null && FamilyTreeUtils.rows.size() > 0) {
                        // add person to row
                        List<Long> row = FamilyTreeUtils.rowAt(fragment.person.getY());
                        int midIndex = FamilyTreeUtils.maxRowWidth / 2;
                        if (fragment.parent != null) {
                            midIndex = fragment.parent.getX();
                        } else if (fragment.sibling != null) {
                            midIndex = fragment.sibling.getX() + 1;
                        } else if (fragment.child != null) {
                            midIndex = fragment.child.getX();
                        }
                        if (row != null) {
                            FamilyTreeUtils.placePerson(row, fragment.person, midIndex, new ArrayList<Long>(), true);
                            // If x is still negative after placePerson, the first null slot in the
                            // row is taken instead.
                            if (fragment.person.getX() < 0) {
                                boolean placed = false;
                                for (int i = 0; i < row.size(); i++) {
                                    if (row.get(i) == null) {
                                        fragment.person.setX(i);
                                        row.set(i, fragment.person.getId());
                                        placed = true;
                                        break;
                                    }
                                }
                                if (!placed) {
                                    // no free slot: widen every row by one column
                                    for (int r = 0; r < FamilyTreeUtils.rows.size(); r++) {
                                        row = FamilyTreeUtils.rows.get(r);
                                        // Only the person's row gets its id and every other row
                                        // gets null, so all rows grow by one; x is then the last
                                        // index of the last row. Example: rows of width 6 and y =
                                        // 2 give row 2 the id at index 6 and x = 6. maxRowWidth is
                                        // then set to -1.
                                        row.add(r == fragment.person.getY() ? Long.valueOf(fragment.person.getId()) : null);
                                    }
                                    fragment.person.setX(row.size() - 1);
                                    FamilyTreeUtils.maxRowWidth = -1;
                                }
                            }
                        } else if (fragment.person.getY() < FamilyTreeUtils.rows.size() && fragment.person.getY() >= 0) {
                            FamilyTreeUtils.rows = null;
                        } else {
                            // insert a row for the person
                            row = FamilyTreeUtils.rowAt(0);
                            // y lies outside the grid, for example -1 for a parent of a row-0
                            // child or rows.size() for a child of the last row; insertRow gets row
                            // 0's width, and the grid is dropped if there is no row 0 or the
                            // insert fails.
                            if (row == null || !FamilyTreeUtils.insertRow(row.size(), fragment.person.getY(), midIndex, fragment.person.getId())) {
                                FamilyTreeUtils.rows = null;
                            }
                        }
                    } else {
                        // No grid exists yet: a negative x is clamped to 0 and rows stays null.
                        if (fragment.person.getX() < 0) {
                            fragment.person.setX(0);
                        }
                        FamilyTreeUtils.rows = null;
                    }
                    // When adding, the parent maps are rebuilt only while the grid survived the
                    // steps above.
                    rebuildParents = FamilyTreeUtils.rows != null;
                }
                // Every person in the people map is scanned; null entries are skipped and each id
                // is added at most once under its mom id in motherChildren and its dad id in
                // fatherChildren. Example: person 9 with mom 4 and dad 3 ends up in
                // motherChildren[4] and fatherChildren[3].
                if (rebuildParents) {
                    // rebuild the mother/father children maps
                    FamilyTreeUtils.motherChildren = new HashMap<>();
                    FamilyTreeUtils.fatherChildren = new HashMap<>();
                    for (Person person : FamilyTreeUtils.getPeopleMap().values()) {
                        if (person != null) {
                            ArrayList<Long> children;
                            if (person.getMomId() != null) {
                                children = FamilyTreeUtils.motherChildren.get(person.getMomId());
                                if (children == null) {
                                    children = new ArrayList<Long>();
                                }
                                if (!children.contains(person.getId())) {
                                    children.add(person.getId());
                                    FamilyTreeUtils.motherChildren.put(person.getMomId(), children);
                                }
                            }
                            if (person.getDadId() != null) {
                                children = FamilyTreeUtils.fatherChildren.get(person.getDadId());
                                if (children == null) {
                                    children = new ArrayList<Long>();
                                }
                                if (!children.contains(person.getId())) {
                                    children.add(person.getId());
                                    FamilyTreeUtils.fatherChildren.put(person.getDadId(), children);
                                }
                            }
                        }
                    }
                }
                ((MainActivity) fragment.getActivity()).reloadTree(false);
                FamilyTreeUtils.hideKeyboardFromView(fragment.nameInput);
                MainActivity activity = (MainActivity) fragment.getActivity();
                // Once the tree holds more than 7 people and the activity still asks for a rating,
                // a review prompt is posted to the main looper to run 5000 ms later.
                if (activity.askForRate && FamilyTreeUtils.getPeopleMap().size() > 7) {
                    new Handler(activity.getMainLooper()).postDelayed(new ReviewPromptRunnable(activity), 5000L);
                }
                ((MainActivity) fragment.getActivity()).showProgress(false, false);
                // Progress is hidden and the form closed only on this success path.
                fragment.popBackStackIfSafe();
            }
        }
    }

    /**
     * Opens on bornYear, bornMonth and bornDay, which hold the stored date, the last picked date
     * or the default. A picked date goes to BornDateSetListener; the neutral button (delete label)
     * goes to ClearBornDateListener and the negative button (custom label) to
     * EditBornTextListener.
     */
    public static void showBornDatePicker(final AddPersonFragment fragment) {
        DatePickerDialog dialog = new DatePickerDialog(fragment.getContext(), new BornDateSetListener(fragment),
                fragment.bornYear, fragment.bornMonth, fragment.bornDay);
        dialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, fragment.deleteLabel, new ClearBornDateListener(fragment));
        dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, fragment.customLabel, new EditBornTextListener(fragment));
        // The picker cannot scroll before this fixed millisecond timestamp.
        dialog.getDatePicker().setMinDate(-40676579616000L);
        dialog.show();
        // Called after show(), so the keyboard is hidden once the dialog is up.
        FamilyTreeUtils.hideKeyboardFromActivity(fragment.getActivity());
    }

    /**
     * Same as showBornDatePicker, but with the died fields and the died listener classes.
     */
    public static void showDiedDatePicker(final AddPersonFragment fragment) {
        DatePickerDialog dialog = new DatePickerDialog(fragment.getContext(), new DiedDateSetListener(fragment),
                fragment.diedYear, fragment.diedMonth, fragment.diedDay);
        dialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, fragment.deleteLabel, new ClearDiedDateListener(fragment));
        dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, fragment.customLabel, new EditDiedTextListener(fragment));
        dialog.getDatePicker().setMinDate(-40676579616000L);
        dialog.show();
        FamilyTreeUtils.hideKeyboardFromActivity(fragment.getActivity());
    }

    /**
     * Also hides the progress that savePerson showed, so after a conflict the form can be used
     * again.
     */
    @Override
    public final void showAlreadyHasParentError(String parent, boolean mom) {
        super.showAlreadyHasParentError(parent, mom);
        ((MainActivity) getActivity()).showProgress(false, false);
    }

    /**
     * The instance is retained across configuration changes, so the form state fields such as the
     * picker dates, removal flags and person survive, for example, a rotation.
     */
    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Returns no view without a container. The parent rows are bound only in edit mode, so
     * motherText, fatherText and their wraps and buttons stay null while adding.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_add_person, container, false);
        leftText = rootView.findViewById(R.id.txtLeft);
        hintText = rootView.findViewById(R.id.txtRight);
        topTitleText = rootView.findViewById(R.id.txtTitleTop);
        titleText = rootView.findViewById(R.id.txtTitle);
        nameInput = rootView.findViewById(R.id.edtName);
        bornText = rootView.findViewById(R.id.txtBorn);
        diedText = rootView.findViewById(R.id.txtDied);
        notesInput = rootView.findViewById(R.id.edtNotes);
        deleteButton = rootView.findViewById(R.id.btnDelete);
        helpButton = rootView.findViewById(R.id.txtHelp);
        genderTabs = rootView.findViewById(R.id.tabsGender);
        // gender
        genderTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                updateGenderTabs(tab);
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
                // no-op
            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
                // no-op
            }
        });
        // edits
        notesInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
                // Soft keyboards send IME actions without a key event, and those save at once.
                // With a key event, saving only on ACTION_UP means one press saves once, and
                // returning false leaves default handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        savePerson(AddPersonFragment.this);
                    }
                }
                return false;
            }
        });
        if (isEditMode) {
            motherText = rootView.findViewById(R.id.txtMom);
            fatherText = rootView.findViewById(R.id.txtDad);
            momWrap = rootView.findViewById(R.id.wrapMom);
            dadWrap = rootView.findViewById(R.id.wrapDad);
            deleteMomButton = rootView.findViewById(R.id.txtDeleteMom);
            deleteDadButton = rootView.findViewById(R.id.txtDeleteDad);
        }
        return rootView;
    }

    /**
     * Returns early if the activity is gone; otherwise every listener and field is set up here,
     * after the views exist.
     */
    @Override
    public final void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isActivityGone()) {
            return;
        }
        // The person is looked up again by id, so the form and savePerson work on the object now
        // stored in the people map; if that id is no longer there, person becomes null.
        if (person != null) {
            person = FamilyTreeUtils.getPeopleMap().get(person.getId());
        }
        // The left text cancels: it hides the keyboard and pops the fragment without saving. The
        // right text, labelled done, saves.
        leftText.setVisibility(View.VISIBLE);
        leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                FamilyTreeUtils.hideKeyboardFromView(v);
                popBackStackIfSafe();
            }
        });
        hintText.setVisibility(View.VISIBLE);
        hintText.setText(R.string.i_done);
        hintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                savePerson(AddPersonFragment.this);
            }
        });
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        colorNames = sharedPref.getBoolean("color_names", true);
        deleteLabel = getString(R.string.delete);
        customLabel = getString(R.string.custom);
        final Calendar cal = Calendar.getInstance();
        // Defaults are used only when a field is still unset: if the current year is Y, the birth
        // picker opens on Y - 15 with today's month and day, and the death picker opens on today.
        // Stored dates overwrite these below.
        if (bornYear == Integer.MIN_VALUE || bornMonth == Integer.MIN_VALUE || bornDay == Integer.MIN_VALUE) {
            bornYear = cal.get(Calendar.YEAR) - 15;
            bornMonth = cal.get(Calendar.MONTH);
            bornDay = cal.get(Calendar.DAY_OF_MONTH);
        }
        if (diedYear == Integer.MIN_VALUE || diedMonth == Integer.MIN_VALUE || diedDay == Integer.MIN_VALUE) {
            diedYear = cal.get(Calendar.YEAR);
            diedMonth = cal.get(Calendar.MONTH);
            diedDay = cal.get(Calendar.DAY_OF_MONTH);
        }

        // edits
        bornText.setTag(null);
        // Both tags were just cleared, so while adding the tags stay null until a date is picked,
        // and savePerson then falls back to the text.
        bornText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showBornDatePicker(AddPersonFragment.this);
            }
        });
        diedText.setTag(null);
        diedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showDiedDatePicker(AddPersonFragment.this);
            }
        });
        // Confirms with a cancelable dialog whose positive button runs DeletePersonListener; a
        // touch outside also cancels. The button is visible only in edit mode.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(String.format(getString(R.string.delete_person), person.getName()));
                builder.setCancelable(true);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.delete, new DeletePersonListener(AddPersonFragment.this));
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });
        // Help is shown only when the host is a MainActivity that is not finishing.
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (getActivity() instanceof MainActivity && !getActivity().isFinishing()) {
                    ((MainActivity) getActivity()).showHelp();
                }
            }
        });
        // Editing: the tag gets the stored timestamp, which may be null. A timestamp is shown
        // formatted and also seeds the picker fields; without one, any stored free text is shown.
        if (person != null) {
            nameInput.setText(person.getName());
            bornText.setTag(person.getBorn());
            if (person.getBorn() != null) {
                Date date = new Date(person.getBorn());
                bornText.setText(Formats.yearMonthDayFormat.format(date));

                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(date);
                bornYear = cal2.get(Calendar.YEAR);
                bornMonth = cal2.get(Calendar.MONTH);
                bornDay = cal2.get(Calendar.DAY_OF_MONTH);
            } else if (!TextUtils.isEmpty(person.getBornTxt())) {
                bornText.setText(person.getBornTxt());
            }
            diedText.setTag(person.getDied());
            if (person.getDied() != null) {
                Date date = new Date(person.getDied());
                diedText.setText(Formats.yearMonthDayFormat.format(date));

                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(date);
                diedYear = cal2.get(Calendar.YEAR);
                diedMonth = cal2.get(Calendar.MONTH);
                diedDay = cal2.get(Calendar.DAY_OF_MONTH);
            } else if (!TextUtils.isEmpty(person.getDiedTxt())) {
                diedText.setText(person.getDiedTxt());
            }
            notesInput.setText(person.getNotes());
        } else {
            // Adding: the name field gets focus and the soft keyboard is requested implicitly.
            if (nameInput != null) {
                nameInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) nameInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        // A parent row is shown only for a parent that is set. Its remove button only hides the
        // row and sets the flag; the link is cleared in savePerson.
        if (isEditMode) {
            // parents
            if (person.getMomId() != null) {
                Person mom = FamilyTreeUtils.getPerson(person.getMomId());
                motherText.setText(String.format(getString(R.string.mother_is), mom.getName()));
                deleteMomButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        momRemoved = true;
                        momWrap.setVisibility(View.GONE);
                    }
                });
                momWrap.setVisibility(View.VISIBLE);
            }
            if (person.getDadId() != null) {
                Person dad = FamilyTreeUtils.getPerson(person.getDadId());
                fatherText.setText(String.format(getString(R.string.father_is), dad.getName()));
                deleteDadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        dadRemoved = true;
                        dadWrap.setVisibility(View.GONE);
                    }
                });
                dadWrap.setVisibility(View.VISIBLE);
            }
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
        // The title shows the relative's name under a prefix. For a child, the prefix depends on
        // which parent slots are free; when both are taken, topTitleText keeps the text it already
        // had.
        if (parent != null) {
            topTitleText.setText(getString(R.string.add_child_of));
            titleText.setText(parent.getName());
            topTitleText.setVisibility(View.VISIBLE);
        } else if (sibling != null) {
            topTitleText.setText(getString(R.string.add_sibling_of));
            titleText.setText(sibling.getName());
            topTitleText.setVisibility(View.VISIBLE);
        } else if (child != null) {
            if (child.getMomId() == null && child.getDadId() == null) {
                topTitleText.setText(getString(R.string.add_parent_of));
            } else if (child.getMomId() == null) {
                topTitleText.setText(getString(R.string.add_mother) + getString(R.string._of));
            } else if (child.getDadId() == null) {
                topTitleText.setText(getString(R.string.add_father) + getString(R.string._of));
            }
            titleText.setText(child.getName());
            topTitleText.setVisibility(View.VISIBLE);
            // A child with only a dad gets a woman preselected as its new parent.
            if (child.getDadId() != null && child.getMomId() == null) {
                defaultFemale = true;
            }
        } else {
            titleText.setText(isEditMode ? R.string.edit : R.string.add_a_person);
            topTitleText.setVisibility(View.GONE);
        }
        // Builds the tabs with no tab given, so the gender comes from defaultFemale or the stored
        // person.
        updateGenderTabs(null);
    }

    /**
     * The gender comes from the given tab if any, else from defaultFemale for a new person, else
     * from the stored person. It tints the tab indicator, the selected tab text and, when
     * colorNames is on, the name: red for a woman, blue for a man.
     */
    public final void updateGenderTabs(final TabLayout.Tab tab) {
        boolean isFemale;
        if (tab != null) {
            isFemale = femaleTab.equals(tab);
        } else if (person == null) {
            isFemale = defaultFemale;
        } else {
            isFemale = person.isFemale();
        }
        // Tabs are rebuilt only when they are missing or not in the order man, woman. When addTab
        // selects a tab, the selection listener calls back into this method; by then both tabs are
        // in that order, so only the colors are updated.
        if (maleTab == null || femaleTab == null ||
                genderTabs.getTabCount() != 2 ||
                !genderTabs.getTabAt(0).equals(maleTab) ||
                !genderTabs.getTabAt(1).equals(femaleTab)) {
            genderTabs.removeAllTabs();
            maleTab = genderTabs.newTab();
            maleTab.setText(R.string.man);
            femaleTab = genderTabs.newTab();
            femaleTab.setText(R.string.woman);
            if (isFemale) {
                genderTabs.addTab(maleTab, false);
                genderTabs.addTab(femaleTab, true);
            } else {
                genderTabs.addTab(femaleTab, false);
                // Inserted at index 0, so the order is man then woman in both branches.
                genderTabs.addTab(maleTab, 0, true);
            }
        }
        genderTabs.setSelectedTabIndicatorColor(isFemale ? Color.RED : Color.BLUE);
        genderTabs.setTabTextColors(0x33000000, isFemale ? Color.RED : Color.BLUE);
        if (colorNames && nameInput != null) {
            nameInput.setTextColor(isFemale ? Color.RED : Color.BLUE);
        }
    }

    /**
     * Dismisses the inherited snackbar when one is set, so it does not outlive the form.
     */
    @Override
    public final void onStop() {
        super.onStop();
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }
}

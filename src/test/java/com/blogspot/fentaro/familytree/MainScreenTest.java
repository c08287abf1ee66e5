/*
 * Drives MainActivity under Robolectric the way a user would. Helpers click views, press dialog
 * buttons and send touch events, and each step is followed by idle before anything is checked.
 * Results are read back from FamilyTreeUtils' static people map and rows, and from the fragment in
 * fragment_container, which is null once a form closes. Clicking hintText is the save action in
 * every form. assertGrid, run after changes, confirms that each person's X and Y still name their
 * own grid slot.
 */
package com.blogspot.fentaro.familytree;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.blogspot.fentaro.familytree.model.Data;
import com.blogspot.fentaro.familytree.model.Person;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.familytree.util.FamilyTreeUtils;
import app.familytree.util.Formats;
import app.ui.AddPersonFragment;
import app.ui.RelativeFragment;
import app.ui.RelativeListFragment;

/** The jobs of the main screen: the tree view and its bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends TestSupport {
    @Test
    public void addFirstPerson() {
        MainActivity a = start(null);
        // With an empty tree the plus button is the only way in, and it opens the add form.
        click(a.findViewById(R.id.btnPlus));
        AddPersonFragment form = (AddPersonFragment) shown(a);
        assertEquals("Add a person", str(form.titleText));
        form.nameInput.setText("Ann Lee");
        click(form.femaleTab.view);
        // Months count from 0 as in Calendar, so 0 is January and 5 is June.
        pickDate(form.bornText, 1950, 0, 2);
        pickDate(form.diedText, 2001, 5, 6);
        // A picked date is kept on the field as a Long tag; delete clears both the tag and the
        // text.
        assertTrue(form.diedText.getTag() instanceof Long);
        click(form.diedText);
        press(BUTTON_NEUTRAL); // delete
        assertNull(form.diedText.getTag());
        assertEquals("", str(form.diedText));
        // The text is stored trimmed, so diedTxt reads back as "about 2010" with no outer spaces.
        typeDate(form.diedText, " about 2010 ");
        form.notesInput.setText("a note");
        click(form.hintText);

        Person ann = find("Ann Lee");
        assertTrue(ann.isFemale());
        assertEquals("1950 Jan 02", Formats.yearMonthDayFormat.format(new Date(ann.getBorn())));
        // The typed text replaced the deleted date, so died holds no time.
        assertNull(ann.getDied());
        assertEquals("about 2010 a note", ann.getDiedTxt() + " " + ann.getNotes());
        assertNull(shown(a));
        // The cell's text begins with the name; more may follow it.
        assertTrue(str(cell(a, "Ann Lee")).startsWith("Ann Lee"));
        assertEquals(GONE, a.findViewById(R.id.btnPlus).getVisibility());
        ArrayList<View> prompt = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(prompt, a.getString(R.string.add_a_person), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(prompt.isEmpty()); // no caption left over the tree
    }

    @Test
    public void selectShowsBarAndGroupButtons() {
        Data tree = new Data();
        Person mom = person(tree, "Mom", true, 0, 0, null, null);
        person(tree, "Kid", false, 0, 1, mom.getId(), null);
        person(tree, "Solo", false, 1, 1, null, null);
        MainActivity a = start(tree);
        // Solo has no relatives, and selectTree stays hidden for Solo alone; Kid, who has a
        // mother, later gets it.
        click(cell(a, "Solo"));
        assertShown(a, VISIBLE, R.id.bar_action, R.id.move, R.id.addRelative, R.id.edit, R.id.clear);
        assertShown(a, GONE, R.id.selectTree, R.id.moveLeft, R.id.addParent);
        // A second selection switches the bar to group actions: left, right and the count, with no
        // edit, move or add.
        click(cell(a, "Kid"));
        assertEquals("2 marked", str(a.selectedCountText));
        assertShown(a, VISIBLE, R.id.moveLeft, R.id.moveRight, R.id.tvSelectedCount);
        assertShown(a, GONE, R.id.move, R.id.edit, R.id.addRelative, R.id.selectTree);
        click(a.zoomView); // an empty tap keeps a group
        assertShown(a, VISIBLE, R.id.bar_action);
        // Back clears the whole selection and hides the bar.
        a.onBackPressed();
        assertShown(a, GONE, R.id.bar_action);
        click(cell(a, "Kid"));
        assertShown(a, VISIBLE, R.id.selectTree);
        // With a single person selected, an empty tap hides the bar.
        click(a.zoomView);
        assertShown(a, GONE, R.id.bar_action);
    }

    @Test
    public void addParentAsNewPerson() {
        Data tree = new Data();
        person(tree, "Kid", true, 0, 0, null, null);
        MainActivity a = start(tree);
        // Kid is alone in the tree here, and Add parent opens the add form.
        AddPersonFragment form = (AddPersonFragment) addRelative(a, "Kid", R.id.addParent);
        assertEquals("Add parent of Kid", str(form.topTitleText) + " " + str(form.titleText));
        form.nameInput.setText("Dan");
        click(form.hintText);
        Person kid = find("Kid");
        assertEquals(find("Dan").getId(), (long) kid.getDadId());
        assertEquals(Arrays.asList(0, 1), Arrays.asList(find("Dan").getY(), kid.getY())); // a new row above
        assertGrid();

        // Because a father already exists, the button reads Add mother and the form opens with the
        // female tab chosen.
        form = (AddPersonFragment) addRelative(a, "Kid", R.id.addParent);
        assertEquals("Add mother", str(a.addParentText));
        assertEquals("Add mother of", str(form.topTitleText));
        assertTrue(form.femaleTab.isSelected());
        form.nameInput.setText("Max");
        // A second father is refused: the form stays open, a snackbar explains why, and no person
        // is added, so the map still holds two.
        click(form.maleTab.view);
        click(form.hintText);
        assertSame(form, shown(a));
        assertEquals("Kid already has a father", snackText(form));
        assertEquals(2, FamilyTreeUtils.getPeopleMap().size());
        click(form.femaleTab.view);
        form.nameInput.setText("Mia");
        click(form.hintText);
        assertNull(shown(a));
        assertEquals(find("Mia").getId(), (long) kid.getMomId());
        // Mia joins Dan's row 0, so no further row is inserted.
        assertEquals(0, find("Mia").getY());
        assertGrid();
    }

    @Test
    public void linkExistingPersonFromPickList() {
        Data tree = new Data();
        Person gma = person(tree, "Gma", true, 0, 0, null, null);
        person(tree, "Mom", true, 0, 1, gma.getId(), null);
        person(tree, "Dad", false, 1, 1, null, null);
        person(tree, "Kid", false, 0, 2, null, null);
        MainActivity a = start(tree);
        // Here Add parent opens a pick list of existing people rather than the form.
        RelativeListFragment list = (RelativeListFragment) addRelative(a, "Kid", R.id.addParent);
        assertEquals("Add parent of", str(list.topTitleText));
        assertEquals(names("Mom", "Dad"), list.persons);
        // The adapter's first row is built directly to check its text: Mom's own mother is shown,
        // and the father line is hidden because Mom has none.
        View row = list.personList.getAdapter().getView(0, null, list.personList);
        assertEquals("Mother: Gma", str(row.findViewById(R.id.txtMom)));
        assertEquals(GONE, row.findViewById(R.id.txtDad).getVisibility());
        // Picking an item links the person and closes the list.
        shadowOf(list.personList).performItemClick(0);
        idle();
        assertNull(shown(a));
        assertEquals(find("Mom").getId(), (long) find("Kid").getMomId());

        list = (RelativeListFragment) addRelative(a, "Kid", R.id.addParent);
        // With the mother slot now filled by Mom, only Dad remains.
        assertEquals(names("Dad"), list.persons);
        find("Kid").setDadId(gma.getId()); // the father slot was filled meanwhile
        shadowOf(list.personList).performItemClick(0);
        idle();
        // The pick is checked again when clicked: the list stays open and shows the same message
        // as the form.
        assertSame(list, shown(a));
        assertEquals("Kid already has a father", snackText(list));
    }

    @Test
    public void editPerson() {
        Data tree = new Data();
        Person mom = person(tree, "Mom", true, 0, 0, null, null);
        Person dad = person(tree, "Dad", false, 1, 0, null, null);
        Person kid = person(tree, "Kid", false, 0, 1, mom.getId(), dad.getId());
        Calendar c = Calendar.getInstance();
        // Month 2 is March, so the form shows 1990 Mar 04.
        c.set(1990, 2, 4);
        kid.setBorn(c.getTimeInMillis());
        kid.setNotes("n1");
        MainActivity a = start(tree);
        AddPersonFragment form = edit(a, "Mom");
        assertEquals("Edit Mom", str(form.titleText) + " " + str(form.nameInput));
        assertTrue(form.femaleTab.isSelected());
        // Mom cannot become male while her child Kid has a father; the snackbar shows and her
        // gender stays female.
        click(form.maleTab.view);
        click(form.hintText);
        assertEquals("Kid already has a father", snackText(form));
        assertTrue(find("Mom").isFemale());
        click(form.leftText);

        form = edit(a, "Kid");
        assertEquals("1990 Mar 04", str(form.bornText));
        assertEquals("n1", str(form.notesInput));
        assertEquals("Mother: Mom Father: Dad", str(form.motherText) + " " + str(form.fatherText));
        // Removing the father hides his line in the form; after the save, Kidd's dad link is null.
        click(form.deleteDadButton);
        assertEquals(GONE, form.dadWrap.getVisibility());
        form.nameInput.setText("Kidd");
        click(form.bornText);
        // The picker opens on the stored year.
        assertEquals(1990, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getYear());
        press(BUTTON_NEUTRAL); // delete
        assertEquals("", str(form.bornText));
        typeDate(form.bornText, "spring 1990");
        form.notesInput.setText("n2");
        click(form.hintText);
        kid = find("Kidd");
        assertNull(kid.getDadId());
        assertEquals(find("Mom").getId(), (long) kid.getMomId());
        // Deleting the date and then typing text leaves born null and puts the text in bornTxt.
        assertNull(kid.getBorn());
        assertEquals("spring 1990 n2", kid.getBornTxt() + " " + kid.getNotes());
        click(cell(a, "Dad")); // no longer anyone's parent
        assertShown(a, GONE, R.id.selectTree);
        click(cell(a, "Dad"));

        form = edit(a, "Mom"); // no child has a father now, so the change is taken
        click(form.maleTab.view);
        click(form.hintText);
        assertNull(shown(a));
        assertFalse(find("Mom").isFemale());
        // Changing the gender moves Mom's link on Kidd from the mother slot to the father slot.
        assertEquals(find("Mom").getId(), (long) kid.getDadId());
        assertNull(kid.getMomId());
        click(cell(a, "Mom")); // now found as the father of Kidd
        assertShown(a, VISIBLE, R.id.selectTree);
    }

    @Test
    public void deletePerson() {
        Data tree = new Data();
        Person mom = person(tree, "Mom", true, 0, 0, null, null);
        person(tree, "Kid", false, 0, 1, mom.getId(), null);
        MainActivity a = start(tree);
        long momId = find("Mom").getId();
        // Delete asks first; the positive button confirms.
        click(edit(a, "Mom").deleteButton);
        assertEquals("Delete Mom?", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        press(BUTTON_POSITIVE);
        assertNull(shown(a));
        // After the delete, Mom is gone from the people map, from Kid's mother link, from grid row
        // 0 and from the tree view's views.
        assertNull(FamilyTreeUtils.getPerson(momId));
        assertNull(find("Kid").getMomId());
        assertFalse(FamilyTreeUtils.rows.get(0).contains(momId));
        assertFalse(a.zoomView.viewsById.containsKey(momId));
    }

    @Test
    public void movePeople() {
        Data tree = new Data();
        Person mom = person(tree, "Mom", true, 0, 0, null, null);
        person(tree, "Kid", false, 0, 1, mom.getId(), null);
        person(tree, "Solo", false, 1, 1, null, null);
        MainActivity a = start(tree);
        click(cell(a, "Mom"));
        // In move mode Mom, who has a child, gets left, right and add line; Solo later gets up and
        // down instead.
        click(a.moveButton);
        assertShown(a, VISIBLE, R.id.moveLeft, R.id.moveRight, R.id.addLine);
        assertShown(a, GONE, R.id.moveUp, R.id.moveDown, R.id.move, R.id.edit);
        click(a.moveRightButton);
        assertEquals(1, find("Mom").getX());
        click(a.moveRightButton); // at the edge the grid grows
        // Rows were 2 wide, so moving right from x 1 adds a third column and puts Mom at 2.
        assertEquals(Arrays.asList(2, 3), Arrays.asList(find("Mom").getX(), FamilyTreeUtils.rows.get(1).size()));
        // Add line opens an empty column at Mom's x 2 in every row, pushing her to 3 and making
        // rows 4 wide.
        click(a.addLineButton);
        assertEquals(3, find("Mom").getX());
        for (List<Long> row : FamilyTreeUtils.rows) {
            assertEquals(Arrays.asList(4, null), Arrays.asList(row.size(), row.get(2)));
        }
        // Mom moves back into the empty column at 2.
        click(a.moveLeftButton);
        assertEquals(2, find("Mom").getX());
        assertGrid();

        // The first back leaves move mode and the second clears the selection, as
        // barHidesByItselfAndBackLeavesModes also shows.
        a.onBackPressed();
        a.onBackPressed();
        click(cell(a, "Solo"));
        click(a.moveButton);
        assertShown(a, VISIBLE, R.id.moveUp, R.id.moveDown);
        assertShown(a, GONE, R.id.addLine);
        // Slot 1 of row 0 is empty, so Solo moves up from (1, 1) to (1, 0).
        click(a.moveUpButton);
        assertEquals(Arrays.asList(1, 0), Arrays.asList(find("Solo").getX(), find("Solo").getY()));
        click(a.moveUpButton); // a new top row
        // Everyone below shifts down one row: Solo 0, Mom 1, Kid 2.
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(find("Solo").getY(), find("Mom").getY(), find("Kid").getY()));
        assertEquals(3, FamilyTreeUtils.rows.size());
        assertGrid();
        click(a.moveDownButton);
        assertEquals(1, find("Solo").getY());
        assertGrid();
    }

    @Test
    public void selectTreeMovesGroup() {
        Data tree = new Data();
        Person gma = person(tree, "Gma", true, 0, 0, null, null);
        Person mom = person(tree, "Mom", true, 0, 1, gma.getId(), null);
        person(tree, "Kid", false, 0, 2, mom.getId(), null);
        person(tree, "Solo", false, 1, 1, null, null);
        MainActivity a = start(tree);
        click(cell(a, "Mom"));
        // Select tree marks Mom together with her ancestor Gma and descendant Kid, but not Solo,
        // and puts the activity in mode 3.
        click(a.selectTreeButton);
        assertEquals(3, a.mode);
        assertEquals("3 marked", str(a.selectedCountText));
        assertTrue(a.selectedPersons.containsAll(names("Gma", "Mom", "Kid")));
        // The three move right together; Solo, at x 1 in row 1, trades places with Mom and ends at
        // 0.
        click(a.moveRightButton);
        assertEquals(Arrays.asList(1, 1, 1, 0), xs("Gma", "Mom", "Kid", "Solo"));
        assertGrid();
        click(a.moveLeftButton);
        assertEquals(Arrays.asList(0, 0, 0, 1), xs("Gma", "Mom", "Kid", "Solo"));
        // Clear hides the bar, empties selectedPersons and resets each popup flag.
        click(a.clearButton);
        assertShown(a, GONE, R.id.bar_action);
        assertTrue(a.selectedPersons.isEmpty());
        assertFalse(find("Gma").popup || find("Mom").popup || find("Kid").popup);
    }

    @Test
    public void pinchZoomsDragPansAndScaleIsSaved() {
        Data tree = new Data();
        person(tree, "Ann", true, 0, 0, null, null);
        MainActivity a = start(tree);
        // the visible area less the band the tree is shifted down by
        assertEquals(Arrays.asList(320, 470 - 50), Arrays.asList(a.zoomView.minWidth, a.zoomView.minHeight));
        // The two pointers start 200 px apart on one horizontal line and spread to 300 px apart,
        // all in x.
        send(a, MotionEvent.ACTION_DOWN, 60, 200);
        send(a, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
        send(a, MotionEvent.ACTION_MOVE, 40, 200, 280, 200);
        send(a, MotionEvent.ACTION_MOVE, 10, 200, 310, 200);
        send(a, MotionEvent.ACTION_POINTER_UP, 10, 200, 310, 200);
        // Only the width is scaled; the height factor stays at 1.
        assertEquals(1.25f, a.zoomView.scaleX, 0.01f);
        assertEquals(1f, a.zoomView.scaleY, 0f);
        idle();
        // After layout the view is 320 × 1.25 = 400 wide.
        assertEquals(400, a.zoomView.getWidth());

        send(a, MotionEvent.ACTION_DOWN, 200, 200);
        send(a, MotionEvent.ACTION_MOVE, 260, 200);
        assertEquals(0f, a.zoomView.offsetX, 0f); // never right of the area
        // Each move counts from the previous point: 260 to 210 is -50 in x, and the -20 in y is
        // dropped.
        send(a, MotionEvent.ACTION_MOVE, 210, 180);
        assertEquals(Arrays.asList(-50f, 0f), Arrays.asList(a.zoomView.offsetX, a.zoomView.offsetY)); // y has no room
        // The large move left is held so the right edge stays in the visible area.
        send(a, MotionEvent.ACTION_MOVE, 0, 180);
        send(a, MotionEvent.ACTION_UP, 0, 180);
        assertEquals(-80f, a.zoomView.getX(), 0f); // clamped to minWidth - width
        assertShown(a, GONE, R.id.bar_action); // a drag is no tap

        // Pausing writes the width scale to SCALE.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        assertEquals(1.25f, PreferenceManager.getDefaultSharedPreferences(context).getFloat("SCALE", 0), 0.01f);
        // Written with commit, so the value is stored before the next activity reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("SCALE_HEIGHT", 2f).commit();
        // A new activity reads the saved scale back and is 400 wide again.
        MainActivity again = start(null);
        assertEquals(1.25f, again.zoomView.scaleX, 0.01f);
        assertEquals(400, again.zoomView.getWidth());
        assertEquals(50f, again.zoomView.getY(), 0f); // placed below the band at once
        // A drag up of 30 px now moves the view from 50 to 20, since a height scale of 2 leaves
        // room to pan.
        send(again, MotionEvent.ACTION_DOWN, 200, 200);
        send(again, MotionEvent.ACTION_MOVE, 200, 170);
        assertEquals(20f, again.zoomView.getY(), 0f); // moved by the drag alone
    }

    @Test
    public void barHidesByItselfAndBackLeavesModes() throws Exception {
        Data tree = new Data();
        person(tree, "Ann", true, 0, 0, null, null);
        MainActivity a = start(tree);
        click(cell(a, "Ann"));
        click(a.moveButton);
        // Back from move mode returns to mode 0 with the single-person bar.
        a.onBackPressed();
        assertEquals(0, a.mode);
        assertShown(a, VISIBLE, R.id.bar_action, R.id.move);
        click(a.addRelativeButton);
        // Back from the add-relative buttons returns to the normal bar.
        a.onBackPressed();
        assertShown(a, VISIBLE, R.id.bar_action, R.id.edit);
        a.onBackPressed();
        assertShown(a, GONE, R.id.bar_action);

        // Stored with commit before the settings open, so the value is there when closing applies
        // it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("hide_bar_time", 1).commit();
        click(a.moreButton);
        click(a.menuDialog.findViewById(R.id.settings));
        a.onBackPressed(); // closing the settings applies them
        idle();
        assertNull(shown(a));
        click(cell(a, "Ann"));
        assertShown(a, VISIBLE, R.id.bar_action);
        long t = System.currentTimeMillis();
        // The bar must disappear on its own, and not before 900 ms have passed.
        waitFor(() -> a.actionBar.getVisibility() == GONE);
        assertTrue(System.currentTimeMillis() - t >= 900);
    }

    @Test
    public void newChildGoesBelowAndNewSiblingSharesParents() {
        Data tree = new Data();
        person(tree, "Dad", false, 0, 0, null, null);
        MainActivity a = start(tree);
        AddPersonFragment form = (AddPersonFragment) addRelative(a, "Dad", R.id.addChild);
        assertEquals("Add child of", str(form.topTitleText));
        form.nameInput.setText("Ella");
        click(form.femaleTab.view);
        click(form.hintText);
        Person ella = find("Ella");
        assertEquals(find("Dad").getId(), (long) ella.getDadId());
        // The child goes one row below the parent, in the same column.
        assertEquals(Arrays.asList(0, 1), Arrays.asList(ella.getX(), ella.getY()));

        form = (AddPersonFragment) addRelative(a, "Ella", R.id.addSibling);
        assertEquals("Add sibling of", str(form.topTitleText));
        form.nameInput.setText("Finn");
        click(form.hintText);
        Person finn = find("Finn");
        // Finn gets Ella's father link, is male because no tab was chosen, and sits beside her at
        // x 1.
        assertEquals(ella.getDadId(), finn.getDadId());
        assertFalse(finn.isFemale());
        assertEquals(Arrays.asList(1, 1), Arrays.asList(finn.getX(), finn.getY()));
        assertGrid();
    }

    @Test
    public void candidateRules() {
        Data tree = new Data();
        Person mom = person(tree, "Mom", true, 0, 0, null, null);
        person(tree, "Dad", false, 1, 0, null, null);
        person(tree, "Aunt", true, 2, 0, null, null);
        person(tree, "Kid", false, 0, 1, mom.getId(), null);
        person(tree, "Sib", true, 1, 1, mom.getId(), null);
        person(tree, "Lone", false, 2, 1, null, null);
        MainActivity a = start(tree);
        // A parent fills an empty slot of its gender; a sibling lacks the parents the person has.
        assertEquals(names("Dad"), candidates(a, "Kid", true, false));
        // Sib shares Kid's mother and is left out; Lone lacks her and qualifies.
        assertEquals(names("Lone"), candidates(a, "Kid", false, false));
        // Lone has no parents for Kid or Sib to share, so both qualify.
        assertEquals(names("Kid", "Sib"), candidates(a, "Lone", false, false));
        // A child has an empty slot for this parent's gender.
        assertEquals(names("Lone"), candidates(a, "Mom", false, true));
        // No child has a father yet, so all three qualify for Dad; for Mom, only Lone has an empty
        // mother slot.
        assertEquals(names("Kid", "Sib", "Lone"), candidates(a, "Dad", false, true));
    }

    /** Sends a touch event to the tree view, every pointer as an x, y pair. */
    private static void send(MainActivity a, int action, float... xy) {
        // Coordinates come in pairs, so n is the pointer count, and pointer ids run from 0 to n-1
        // in that order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Goes through dispatchTouchEvent so the view's own touch handling runs; the action is
        // passed unchanged, so callers encode any pointer index themselves, as the pinch test
        // does.
        a.zoomView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static void pickDate(TextView field, int year, int month, int day) {
        click(field);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
        press(BUTTON_POSITIVE);
    }

    /** Opens the field's date picker, presses Custom and enters text. */
    private static void typeDate(TextView field, String text) {
        click(field);
        // The negative button is the Custom choice that opens text entry.
        press(BUTTON_NEGATIVE);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtCustom)).setText(text);
        press(BUTTON_POSITIVE);
    }

    private static String str(View view) {
        return ((TextView) view).getText().toString();
    }

    private static Fragment shown(MainActivity a) {
        // Null when no fragment is in the container.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static Person find(String name) {
        for (Person p : FamilyTreeUtils.getPeopleMap().values()) {
            if (name.equals(p.getName())) {
                return p;
            }
        }
        // Names are taken as unique: the first match in map order is returned, and no match fails
        // the test at once.
        throw new AssertionError("no " + name);
    }

    private static List<Person> names(String... names) {
        List<Person> list = new ArrayList<>();
        for (String name : names) {
            list.add(find(name));
        }
        return list;
    }

    private static List<Integer> xs(String... names) {
        List<Integer> list = new ArrayList<>();
        for (Person p : names(names)) {
            list.add(p.getX());
        }
        return list;
    }

    private static void assertShown(MainActivity a, int visibility, int... ids) {
        for (int id : ids) {
            // The resource entry name is the failure message, so a failed check names the view.
            assertEquals(a.getResources().getResourceEntryName(id), visibility, a.findViewById(id).getVisibility());
        }
    }

    /** Every person sits in the grid slot their X and Y name. */
    private static void assertGrid() {
        for (Person p : FamilyTreeUtils.getPeopleMap().values()) {
            assertEquals(p.getName(), (Long) p.getId(), FamilyTreeUtils.rows.get(p.getY()).get(p.getX()));
        }
    }

    private static String snackText(RelativeFragment f) {
        // Checks that the snackbar was shown or queued before reading its text.
        assertTrue(f.snackbar.isShownOrQueued());
        return str(f.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text));
    }

    /** Selects the named person, presses Add relative and then the given add button. */
    private static Fragment addRelative(MainActivity a, String name, int button) {
        click(cell(a, name));
        click(a.addRelativeButton);
        click(a.findViewById(button));
        return shown(a);
    }

    private static AddPersonFragment edit(MainActivity a, String name) {
        click(cell(a, name));
        click(a.editButton);
        return (AddPersonFragment) shown(a);
    }

    private static List<Person> candidates(MainActivity a, String name, boolean up, boolean down) {
        // The loader takes the person plus whether parents (up) or children (down) are wanted;
        // both false asks for siblings. doInBackground runs directly on the test thread, so
        // candidates is filled before it is read.
        MainActivity.CandidateLoader loader = new MainActivity.CandidateLoader(a, find(name), up, down);
        loader.doInBackground(new Object[0]);
        return loader.candidates;
    }
}

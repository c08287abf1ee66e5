/*
 * Checks FamilyTreeUtils, which keeps its tree, grid rows, child indexes and maximum row width in
 * static fields that every caller shares. Each test first calls reset to replace that state, then
 * builds people with add, which also writes each person's id into rows so that the grid and each
 * person's X and Y start out in step. The Grid tests run the slot, row, column, lineage and
 * arrange rules as plain JUnit. The Storage tests need Robolectric for the app's private files.
 * Because the statics are shared, every test depends on setUp running reset first.
 */
package app.familytree.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.blogspot.fentaro.familytree.model.Data;
import com.blogspot.fentaro.familytree.model.Person;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** The grid, lineage and storage rules that the tree jobs rest on. */
@RunWith(Enclosed.class)
public class FamilyTreeUtilsTest {
    /** Clears the shared static state and gives a tree whose ids start above the boxed-Long cache. */
    static Data reset() {
        Data tree = new Data();
        tree.fixMaxId(1000);
        // Every FamilyTreeUtils call in a test reads this tree, so it must be set before add is
        // called.
        FamilyTreeUtils.tree = tree;
        FamilyTreeUtils.rows = new ArrayList<>();
        // Null child maps make getChildren scan every person, as
        // getChildrenReadsChildMapsElseScansEveryone shows; tests that want the maps build them
        // with indexChildren.
        FamilyTreeUtils.motherChildren = null;
        FamilyTreeUtils.fatherChildren = null;
        FamilyTreeUtils.unionsMap = null;
        FamilyTreeUtils.maxRowWidth = 0;
        return tree;
    }

    /** Adds a person to the tree and, when x is not -1, to slot x of row y (rows grow to width 6). */
    static Person add(String name, boolean female, int x, int y, Person mom, Person dad) {
        Person p = new Person();
        p.setName(name);
        p.setFemale(female);
        p.setX(x);
        p.setY(y);
        p.setMomId(mom == null ? null : mom.getId());
        p.setDadId(dad == null ? null : dad.getId());
        FamilyTreeUtils.tree.addPerson(p);
        // Rows are created down to y, each six null slots wide; existing rows are never widened
        // here, so tests only narrow them with width.
        while (FamilyTreeUtils.rows.size() <= y) {
            FamilyTreeUtils.rows.add(new ArrayList<>(Arrays.asList(null, null, null, null, null, null)));
        }
        // An x of -1 puts the person in the tree but in no slot, which is the unplaced case that
        // movePerson and placePerson are checked against.
        if (x >= 0) {
            FamilyTreeUtils.rows.get(y).set(x, p.getId());
        }
        return p;
    }

    /** The expected row: each person's id, null for an empty slot. */
    static List<Long> ids(Person... people) {
        List<Long> list = new ArrayList<>();
        for (Person p : people) {
            // A null entry stands for an empty slot in the expected row.
            list.add(p == null ? null : p.getId());
        }
        return list;
    }

    /** Plain JUnit: these rules touch no Android class. */
    public static class Grid {
        @Before
        public void setUp() {
            reset();
        }

        /** Cuts every row to the given width. */
        private static void width(int width) {
            for (List<Long> row : FamilyTreeUtils.rows) {
                // subList(width, size).clear() cuts the tail in place, so rows keeps the same row
                // lists; a width larger than a row's size would throw IndexOutOfBoundsException.
                row.subList(width, row.size()).clear();
            }
        }

        /** Indexes children by mother and father, as the tree load does. */
        private static void indexChildren() {
            // Each map goes from a parent id to that parent's child ids in map iteration order,
            // which is why some tests compare children as sets.
            FamilyTreeUtils.motherChildren = new HashMap<>();
            FamilyTreeUtils.fatherChildren = new HashMap<>();
            for (Person p : FamilyTreeUtils.getPeopleMap().values()) {
                if (p.getMomId() != null) {
                    FamilyTreeUtils.motherChildren.computeIfAbsent(p.getMomId(), k -> new ArrayList<>()).add(p.getId());
                }
                if (p.getDadId() != null) {
                    FamilyTreeUtils.fatherChildren.computeIfAbsent(p.getDadId(), k -> new ArrayList<>()).add(p.getId());
                }
            }
        }

        private static List<Long> row(int y) {
            return FamilyTreeUtils.rows.get(y);
        }

        @Test
        public void singleSlotMovesKeepRowAndXInStep() {
            Person a = add("A", false, 0, 0, null, null);
            Person b = add("B", true, 1, 0, null, null);
            Person c = add("C", true, -1, 0, null, null);
            width(3);
            // After width(3), row 0 is [A, B, null]; moving A into B's slot 1 swaps them to [B, A,
            // null], and both X values follow.
            FamilyTreeUtils.movePerson(1, a, row(0));
            assertEquals(ids(b, a, null), row(0));
            assertEquals(0, b.getX());
            assertEquals(1, a.getX());
            // tryPlacePerson refuses the occupied slot 0 but takes the empty slot 2 and frees A's
            // old slot 1.
            assertFalse(FamilyTreeUtils.tryPlacePerson(0, a, row(0)));
            assertTrue(FamilyTreeUtils.tryPlacePerson(2, a, row(0)));
            assertEquals(ids(b, null, a), row(0));
            // Someone not yet placed only takes an empty slot and clears nothing.
            FamilyTreeUtils.movePerson(1, c, row(0));
            assertEquals(ids(b, c, a), row(0));
            assertEquals(1, c.getX());
        }

        @Test
        public void placePersonTakesEmptySlotElseShiftsTowardAFreeSlot() {
            Person a = add("A", false, 0, 0, null, null);
            Person b = add("B", false, -1, 0, null, null);
            Person c = add("C", false, 0, 1, null, null);
            Person d = add("D", false, 1, 1, null, null);
            Person e = add("E", false, -1, 1, null, null);
            Person f = add("F", false, 1, 2, null, null);
            Person g = add("G", false, 2, 2, null, null);
            Person h = add("H", false, -1, 2, null, null);
            width(3);
            ArrayList<Long> placed = new ArrayList<>();
            // Row 0 is [A, null, null]; slot 1 is empty, so B simply takes it.
            assertTrue(FamilyTreeUtils.placePerson(row(0), b, 1, placed, false));
            assertEquals(ids(a, b, null), row(0));
            // Occupied target: the target and its right neighbours shift right.
            assertTrue(FamilyTreeUtils.placePerson(row(1), e, 0, placed, false));
            assertEquals(ids(e, c, d), row(1));
            assertEquals(1, c.getX());
            assertEquals(2, d.getX());
            // No free slot on the right: those on the left shift left.
            assertTrue(FamilyTreeUtils.placePerson(row(2), h, 2, placed, false));
            assertEquals(ids(f, g, h), row(2));
            assertEquals(0, f.getX());
            assertEquals(1, g.getX());
            // placed gathers each newly placed id in call order, one for each successful
            // placePerson call.
            assertEquals(ids(b, e, h), placed);
        }

        @Test
        public void placePersonInFullRowAddsColumnOnlyWhenAllowed() {
            Person a = add("A", false, 0, 0, null, null);
            Person b = add("B", false, 1, 0, null, null);
            Person c = add("C", false, 1, 1, null, null);
            Person d = add("D", false, -1, 0, null, null);
            Person e = add("E", false, -1, 0, null, null);
            width(2);
            ArrayList<Long> placed = new ArrayList<>();
            // Row 0 [A, B] is full; when widening is not allowed, placePerson returns false and
            // leaves both the row and D's X of -1 untouched.
            assertFalse(FamilyTreeUtils.placePerson(row(0), d, 0, placed, false));
            assertEquals(ids(a, b), row(0));
            assertEquals(-1, d.getX());
            // The new column opens right of the target, in every row.
            assertTrue(FamilyTreeUtils.placePerson(row(0), d, 0, placed, true));
            assertEquals(ids(a, d, b), row(0));
            // Row 1 [null, C] also gets a null at index 1, so C's X moves from 1 to 2 together
            // with B's.
            assertEquals(ids(null, null, c), row(1));
            assertEquals(2, b.getX());
            assertEquals(2, c.getX());
            // A target just past the end appends a column there.
            assertTrue(FamilyTreeUtils.placePerson(row(0), e, 3, placed, true));
            assertEquals(ids(a, d, b, e), row(0));
            // Row 1 grows to 4 as well, so all rows keep one width.
            assertEquals(4, row(1).size());
            assertEquals(ids(d, e), placed);
        }

        @Test
        public void insertRowShiftsOnlyPeopleAtOrBelowIt() {
            Person a = add("A", false, 0, 0, null, null);
            Person b = add("B", false, 0, 1, null, null);
            Person c = add("C", false, -1, -1, null, null);
            width(2);
            // A new row, two slots wide, goes in at index 1 with C at x 1; B's row and Y move from
            // 1 to 2, while A above is left alone.
            assertTrue(FamilyTreeUtils.insertRow(2, 1, 1, c.getId()));
            assertEquals(Arrays.asList(ids(a, null), ids(null, c), ids(b, null)), FamilyTreeUtils.rows);
            assertEquals(0, a.getY());
            assertEquals(2, b.getY());
            // Appending below the last row shifts nobody.
            assertTrue(FamilyTreeUtils.insertRow(2, 3, 0, c.getId()));
            // rows has three entries at this point, so index 3 is the end of the list.
            assertEquals(ids(c, null), row(3));
            assertEquals(0, a.getY());
            assertEquals(2, b.getY());
        }

        @Test
        public void insertColumnOpensSlotInEveryRow() {
            Person a = add("A", false, 0, 0, null, null);
            Person b = add("B", false, 1, 0, null, null);
            Person c = add("C", false, 1, 1, null, null);
            width(2);
            // Column 1 opens in both rows: B and C, each at x 1, move to 2, and A at 0 stays where
            // it is.
            FamilyTreeUtils.insertColumn(1);
            assertEquals(Arrays.asList(ids(a, null, b), ids(null, null, c)), FamilyTreeUtils.rows);
            assertEquals(0, a.getX());
            assertEquals(2, b.getX());
            assertEquals(2, c.getX());
        }

        @Test
        public void getChildrenReadsChildMapsElseScansEveryone() {
            Person mom = add("M", true, 0, 0, null, null);
            Person dad = add("F", false, 1, 0, null, null);
            Person k1 = add("K1", false, 0, 1, mom, dad);
            Person k2 = add("K2", true, 1, 1, mom, null);
            Person loner = add("O", false, 2, 1, null, null);
            indexChildren();
            // Compared as a set, because the map's child order follows HashMap iteration.
            assertEquals(new HashSet<>(Arrays.asList(k1, k2)), new HashSet<Object>(FamilyTreeUtils.getChildren(mom)));
            assertEquals(Arrays.asList(k1), FamilyTreeUtils.getChildren(dad));
            // A map that exists is the only source, even when it lacks the person.
            FamilyTreeUtils.fatherChildren = new HashMap<>();
            assertTrue(FamilyTreeUtils.getChildren(dad).isEmpty());
            // With both maps null, getChildren scans every person's mother and father ids and
            // gives the same answers.
            FamilyTreeUtils.motherChildren = null;
            FamilyTreeUtils.fatherChildren = null;
            assertEquals(new HashSet<>(Arrays.asList(k1, k2)), new HashSet<Object>(FamilyTreeUtils.getChildren(mom)));
            assertEquals(Arrays.asList(k1), FamilyTreeUtils.getChildren(dad));
            assertTrue(FamilyTreeUtils.getChildren(loner).isEmpty());
            // A null person gives an empty list rather than an exception.
            assertTrue(FamilyTreeUtils.getChildren(null).isEmpty());
        }

        @Test
        public void lineageListsEachRelativeOnceNearestFirst() {
            // Siblings F and M have a child K, so K's grandparents are reached twice.
            Person gf = add("GF", false, 0, 0, null, null);
            Person gm = add("GM", true, 1, 0, null, null);
            Person f = add("F", false, 0, 1, gm, gf);
            Person m = add("M", true, 1, 1, gm, gf);
            Person k = add("K", false, 0, 2, m, f);
            indexChildren();
            // In this tree the father comes before the mother in each generation, and GF and GM
            // appear once even though both F and M lead to them.
            assertEquals(Arrays.asList(f, m, gf, gm), FamilyTreeUtils.getAncestors(k));
            // Descendants go generation by generation: children F and M, then K once, although K
            // is reachable through both.
            assertEquals(Arrays.asList(f, m, k), FamilyTreeUtils.getDescendants(gf));
            assertTrue(FamilyTreeUtils.getAncestors(gf).isEmpty());
        }

        @Test
        public void arrangePushesFamilyRightAndPullsChildrenUnderParents() {
            Person a = add("A", false, 0, 0, null, null);
            Person b = add("B", true, 1, 0, null, null);
            Person s = add("S", false, 0, 1, null, null);
            Person c = add("C", false, 1, 1, b, a);
            Person d = add("D", false, 2, 1, null, null);
            Person t = add("T", true, 3, 1, null, null);
            Person e = add("E", true, 0, 2, null, c);
            Person f = add("F", false, 1, 2, null, c);
            indexChildren();
            // Row 1 is the first, bottom up, with half the width in childless people: the base row.
            FamilyTreeUtils.maxRowWidth = 6;
            // Row 2 has two childless people, E and F, which is less than half of 6; row 1 has S,
            // D and T, exactly 3, so row 1 is the base. C's family is then pushed to the right
            // edge: C to 5, parents A and B above at 4 and 5, children F and E below at 4 and 5,
            // while S, D and T close up on the left.
            FamilyTreeUtils.arrange();
            assertEquals(ids(null, null, null, null, a, b), row(0));
            assertEquals(ids(s, d, t, null, null, c), row(1));
            assertEquals(ids(null, null, null, null, f, e), row(2));
            // After all the moves, every person's X and Y must still point at their own slot.
            for (Person p : FamilyTreeUtils.getPeopleMap().values()) {
                assertEquals(p.getName(), Long.valueOf(p.getId()), row(p.getY()).get(p.getX()));
            }
        }

        @Test
        public void arrangePushesFamilyFromColumnZeroPastAnIdNotInTheTree() {
            Person p = add("P", false, 0, 1, null, null);
            Person q = add("Q", false, 1, 1, null, null);
            Person r = add("R", false, 2, 1, null, null);
            Person k = add("K", false, 0, 2, null, p);
            width(4);
            // An id that no person has, which arrange has to move past without a lookup.
            row(1).set(3, 9999L);
            indexChildren();
            FamilyTreeUtils.maxRowWidth = 4;
            FamilyTreeUtils.arrange();
            // P's family starts at column 0 and is pushed to the right edge: Q, R and the stray id
            // each shift one left, P lands at 3, and P's child K goes below at 3.
            assertEquals(Arrays.asList(q.getId(), r.getId(), 9999L, p.getId()), row(1));
            assertEquals(ids(null, null, null, k), row(2));
        }

        @Test
        public void childrenAndGrandchildrenArePulledUnderParents() {
            Person p = add("P", true, 0, 0, null, null);
            Person k = add("K", false, 2, 1, p, null);
            Person g = add("G", false, 1, 2, null, k);
            width(3);
            // indexChildren is not called, so the child maps stay null and children are found by
            // scanning; K, at x 2 in row 1, and G, K's child at x 1 in row 2, both end at x 0
            // under P.
            FamilyTreeUtils.collectDescendantsInRow(p, new ArrayList<>());
            assertEquals(ids(k, null, null), row(1));
            assertEquals(ids(g, null, null), row(2));
        }
    }

    /** Robolectric: the tree file and backups live in the app's private storage. */
    @RunWith(RobolectricTestRunner.class)
    public static class Storage {
        private Context context;
        private Data tree;
        private Person mom;
        private Person kid;

        @Before
        public void setUp() {
            // Robolectric's application supplies a private files directory for saveData, loadData,
            // openFileOutput and loadObject.
            context = RuntimeEnvironment.getApplication();
            tree = reset();
            mom = add("Ann Lee", true, 1, 0, null, null);
            // A negative time and a multi-line note check that values outside the usual case
            // survive the round trip.
            mom.setBorn(-1234567890123L);
            mom.setDied(1600000000000L);
            mom.setBornTxt("about 1930");
            mom.setDiedTxt("in Leeds");
            mom.setNotes("line one\nline two");
            // Set here so that assertSameTree can show the mark is not carried through storage.
            mom.popup = true;
            kid = add("Bo Lee", false, 0, 1, mom, null);
        }

        private void assertSameTree(Data loaded) {
            assertEquals(4, loaded.getVersion());
            assertEquals(tree.getMaxId(), loaded.getMaxId());
            assertEquals(tree.getPeople().keySet(), loaded.getPeople().keySet());
            for (Person p : tree.getPeople().values()) {
                Person q = loaded.getPeople().get(p.getId());
                assertEquals(p.getId(), q.getId());
                assertEquals(p.getName(), q.getName());
                assertEquals(p.isFemale(), q.isFemale());
                assertEquals(p.getMomId(), q.getMomId());
                assertEquals(p.getDadId(), q.getDadId());
                assertEquals(p.getX(), q.getX());
                assertEquals(p.getY(), q.getY());
                assertEquals(p.getBorn(), q.getBorn());
                assertEquals(p.getDied(), q.getDied());
                assertEquals(p.getBornTxt(), q.getBornTxt());
                assertEquals(p.getDiedTxt(), q.getDiedTxt());
                assertEquals(p.getNotes(), q.getNotes());
                // popup is a selection mark and comes back false from every load.
                assertFalse(q.popup);
            }
        }

        @Test
        public void savedTreeLoadsBackWithoutSelection() {
            FamilyTreeUtils.saveData(context);
            // Cleared so the checks can only pass on the tree that loadData builds.
            FamilyTreeUtils.tree = null;
            FamilyTreeUtils.loadData(context, "family_tree.txt");
            assertSameTree(FamilyTreeUtils.tree);
            // Read through getPerson, so the loaded tree is the one FamilyTreeUtils now answers
            // from.
            assertEquals(mom.getId(), (long) FamilyTreeUtils.getPerson(kid.getId()).getMomId());
            // No stored file gives an empty tree.
            FamilyTreeUtils.loadData(context, "missing.txt");
            assertTrue(FamilyTreeUtils.tree.getPeople().isEmpty());
        }

        @Test
        public void backupReadsBackThroughLoadObject() throws Exception {
            // Written with plain Java serialization straight into private storage, so loadObject
            // is tested on a file that saveData did not write.
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("backup_1_2_ppl.txt", 0))) {
                out.writeObject(tree);
            }
            assertSameTree((Data) FamilyTreeUtils.loadObject(context, "backup_1_2_ppl.txt"));
            // A missing file gives null here, whereas loadData gave an empty tree.
            assertNull(FamilyTreeUtils.loadObject(context, "missing.txt"));
        }
    }
}

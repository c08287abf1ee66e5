/*
 * Holds one shared family tree and lays it out as a grid of generations. loadData reads a
 * serialized JSON string from app storage into tree, and saveData writes it back. getPerson,
 * getChildren, getAncestors and getDescendants read tree together with the motherChildren and
 * fatherChildren indexes; getDescendants follows only those indexes, while getChildren scans all
 * people when the matching index is null. Layout keeps rows of person ids in step with each
 * Person's X (column) and Y (row), and column moves go through tryPlacePerson, movePerson or
 * swapPeople, which update the list and X together. arrange widens the rows and pushes family
 * groups apart, then collectDescendantsInRow pulls children under their parents.
 */
package app.familytree.util;

import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;

import com.blogspot.fentaro.familytree.model.Data;
import com.blogspot.fentaro.familytree.model.Person;
import com.google.gson.Gson;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class FamilyTreeUtils {
    /**
     * Shared loaded tree; getPeopleMap and getPerson return null until loadData sets it.
     */
    public static Data tree;
    /**
     * Created on the first loadData call and reused after that.
     */
    public static Gson gson;
    /**
     * arrange stops searching for its base row once a row has at least half this many childless
     * people; for 9, integer division makes that threshold 4.
     */
    public static int maxRowWidth;
    public static float scale;
    public static int spacing;
    // Each row is one generation; each entry is a person id or an empty slot.
    public static List<List<Long>> rows;
    public static int cellMinHeight;
    // Child ids keyed by mother id.
    public static HashMap<Long, ArrayList<Long>> motherChildren;
    // Child ids keyed by father id.
    public static HashMap<Long, ArrayList<Long>> fatherChildren;
    public static HashMap<Long, ArrayList<Long>> unionsMap;

    public interface TreeCallback {
        void onConfirm();

        void onDismiss();
    }

    // Spreads the tree out from the row with the most childless people so that relatives line up.
    public static void arrange() {
        // Does nothing when rows is null or empty.
        if (rows != null && rows.size() >= 1) {
            int row = rows.size() - 1;
            int bestCount = 0;
            int bestRow = -1;
            // Scans from the last generation upward and stops before row 0, so row 0 is never the
            // base row; only a strictly higher count replaces the best, so on a tie the row with
            // the higher index wins.
            for (; row > 0; row--) {
                List<Long> list = rows.get(row);
                int count;
                if (list == null) {
                    count = 0;
                } else {
                    count = 0;
                    for (int i = 0; i < list.size(); i++) {
                        // A person counts when getChildren finds no child, whether through the
                        // indexes or through the fallback scan.
                        if (list.get(i) != null && getChildren(getPerson(list.get(i))).size() < 1) {
                            count++;
                        }
                    }
                }
                if (list != null && count > bestCount) {
                    bestRow = row;
                    bestCount = count;
                }
                // Early stop: with maxRowWidth 10, a row with 5 childless people ends the search.
                if (bestCount >= maxRowWidth / 2) {
                    break;
                }
            }
            // No row below the first had any childless person, so the layout is left unchanged.
            if (bestRow < 0) {
                return;
            }
            List<Long> bottomRow = rows.get(bestRow);
            if (bottomRow.size() < 1) {
                return;
            }
            // Width each person needs: the widest generation among their not yet counted ancestors.
            HashMap<Long, Integer> widths = new HashMap<>();
            // counted is shared across the whole loop, so an ancestor shared by two people adds
            // width only to the first of them reached, which is the one further right.
            ArrayList<Long> counted = new ArrayList<>();
            for (int i = bottomRow.size() - 1; i > -1; i--) {
                Long id = bottomRow.get(i);
                if (id != null) {
                    Person person = tree.getPeople().get(id);
                    int rowCount = rows.size();
                    int width;
                    if (person == null) {
                        width = 0;
                    } else {
                        ArrayList<Person> ancestors = getAncestors(person);
                        counted.add(person.getId());
                        // Tallies unclaimed ancestors by their Y, so each ancestor's Y must be
                        // below rows.size().
                        int[] perRow = new int[rowCount];
                        for (int k = 0; k < ancestors.size(); k++) {
                            Person ancestor = ancestors.get(k);
                            if (!counted.contains(ancestor.getId())) {
                                perRow[ancestor.getY()]++;
                                counted.add(ancestor.getId());
                            }
                        }
                        // Width is the largest per-row tally: a person with 2 unclaimed parents
                        // and 4 unclaimed grandparents gets width 4, and the person's own slot is
                        // not counted.
                        width = 0;
                        for (int k = 0; k < rowCount; k++) {
                            if (width < perRow[k]) {
                                width = perRow[k];
                            }
                        }
                    }
                    widths.put(id, width);
                }
            }
            // Pads every row with empty slots up to the sum of all widths, so each group has room
            // to slide right; rows already that wide are left alone.
            int totalWidth = 0;
            for (Integer value : widths.values()) {
                totalWidth += value;
            }
            for (int i = 0; i < rows.size(); i++) {
                List<Long> rowList = rows.get(i);
                for (int size = rowList.size(); size < totalWidth; size++) {
                    rowList.add(null);
                }
            }
            List<Long> baseRow = rows.get(bestRow);
            // size caps the number of one-column steps. limit is the first column a group may not
            // enter, and it shrinks after each group to keep the columns to its right for the
            // groups already pushed.
            int size = baseRow.size();
            int limit = baseRow.size();
            ArrayList<Long> moved = new ArrayList<>();
            for (int i = baseRow.size() - 1; i > -1; i--) {
                Long id = baseRow.get(i);
                // moved holds everyone already shifted with a group, so a person placed with an
                // earlier group, which lies further right, is neither pushed again nor used to
                // start a new group.
                if (id != null && !moved.contains(id)) {
                    Person person = getPerson(id);
                    if (person != null) {
                        Integer width = widths.get(person.getId());
                        int shift = width == null ? 0 : width;
                        ArrayList<Person> ancestors = getAncestors(person);
                        ArrayList<Person> descendants = getDescendants(person);
                        ArrayList<Person> group = new ArrayList<>(descendants.size() + ancestors.size() + 1);
                        group.add(person);
                        group.addAll(descendants);
                        group.addAll(ancestors);
                        // A person with no relatives at all is left in place.
                        if (group.size() >= 2) {
                            // Push the whole family group to the right until nobody can move.
                            for (int step = 1; step < size; step++) {
                                boolean shifted = false;
                                for (int k = 0; k < group.size(); k++) {
                                    Person member = group.get(k);
                                    if (!moved.contains(member.getId())) {
                                        moved.add(member.getId());
                                    }
                                    List<Long> memberRow = rowAt(member.getY());
                                    // Each member steps one column right by swapping with its
                                    // right neighbour, which may be an empty slot; a neighbour
                                    // from this group, or one already moved, blocks the step.
                                    int next = member.getX() + 1;
                                    if (memberRow != null && next >= 0 && next < limit && next <= memberRow.size() - 1) {
                                        Long nextId = memberRow.get(next);
                                        if (!group.contains(getPerson(nextId)) && !moved.contains(nextId)) {
                                            movePerson(next, member, memberRow);
                                            shifted = true;
                                        }
                                    }
                                }
                                if (!shifted) {
                                    break;
                                }
                            }
                            // limit drops by this person's width: with 12 columns and width 4, the
                            // next group can reach only column 7.
                            limit -= shift;
                        }
                    }
                }
            }
            // From left to right, each base-row person pulls their children in the next row under
            // their own column, recursing down the tree; placed is shared, so each child is placed
            // at most once.
            List<Long> finalRow = rows.get(bestRow);
            ArrayList<Long> placed = new ArrayList<>();
            for (int i = 0; i < finalRow.size(); i++) {
                if (finalRow.get(i) != null) {
                    Person person = getPerson(finalRow.get(i));
                    if (person != null) {
                        collectDescendantsInRow(person, placed);
                    }
                }
            }
        }
    }

    public static Spanned fromHtml(String html) {
        // Legacy mode separates block elements such as paragraphs with blank lines.
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static ArrayList<Person> getChildren(Person person) {
        ArrayList<Person> children = new ArrayList<>();
        // A null person or the id Long.MIN_VALUE yields an empty list.
        if (person != null && person.getId() != Long.MIN_VALUE) {
            boolean female = person.isFemale();
            // The index depends on sex: women are looked up in motherChildren, everyone else in
            // fatherChildren; an id absent from tree gives a null entry in the result.
            if (female) {
                if (motherChildren != null) {
                    List<Long> list = motherChildren.get(person.getId());
                    if (list != null && list.size() >= 1) {
                        for (int i = 0; i < list.size(); i++) {
                            children.add(getPerson(list.get(i)));
                        }
                    }
                    // Returns from the index whenever the index exists, even when it has no entry
                    // for this person.
                    return children;
                }
            } else {
                if (fatherChildren != null) {
                    List<Long> list = fatherChildren.get(person.getId());
                    if (list != null && list.size() >= 1) {
                        for (int i = 0; i < list.size(); i++) {
                            children.add(getPerson(list.get(i)));
                        }
                    }
                    return children;
                }
            }
            // Reached only when the matching index is null: scans every person for a mom or dad id
            // equal to this person's id.
            for (Person other : getPeopleMap().values()) {
                if (other != null && (sameId(other.getMomId(), person.getId()) || sameId(other.getDadId(), person.getId()))) {
                    children.add(other);
                }
            }
        }
        return children;
    }

    /**
     * Breadth-first walk down through the child indexes: children first, then grandchildren, and
     * so on. The starting person is not added at the start, and seen stops a child reached by two
     * paths from being listed twice.
     */
    public static ArrayList<Person> getDescendants(Person person) {
        ArrayList<Person> descendants = new ArrayList<>();
        if (!(person == null || person.getId() == Long.MIN_VALUE)) {
            HashMap<Long, Object> seen = new HashMap<>();
            ConcurrentLinkedQueue<Person> queue = new ConcurrentLinkedQueue<>();
            queue.add(person);
            while (queue.size() > 0) {
                List<Long> list;
                int i = 0;
                person = queue.poll();
                // There is no scan fallback here, unlike getChildren, so when both indexes are
                // null the result is empty.
                if (person.isFemale()) {
                    if (motherChildren != null) {
                        list = motherChildren.get(person.getId());
                    } else {
                        list = null;
                    }
                } else {
                    if (fatherChildren != null) {
                        list = fatherChildren.get(person.getId());
                    } else {
                        list = null;
                    }
                }
                if (list != null) {
                    while (i < list.size()) {
                        Person child = getPerson(list.get(i));
                        if (!(child == null || seen.containsKey(child.getId()))) {
                            queue.add(child);
                            seen.put(child.getId(), null);
                            descendants.add(child);
                        }
                        i++;
                    }
                }
            }
        }
        return descendants;
    }

    /**
     * Breadth-first walk up through dad ids, then mom ids, so the result lists parents, then
     * grandparents, with each father before the mother; seen keeps a shared ancestor from
     * appearing twice.
     */
    public static ArrayList<Person> getAncestors(Person person) {
        ArrayList<Person> ancestors = new ArrayList<>();
        HashMap<Long, Object> seen = new HashMap<>();
        ConcurrentLinkedQueue<Person> queue = new ConcurrentLinkedQueue<>();
        queue.add(person);
        while (queue.size() > 0) {
            Person current = queue.poll();
            if (current.getDadId() != null && !seen.containsKey(current.getDadId())) {
                Person dad = getPeopleMap().get(current.getDadId());
                queue.add(dad);
                seen.put(dad.getId(), null);
                ancestors.add(dad);
            }
            if (current.getMomId() != null && !seen.containsKey(current.getMomId())) {
                Person mom = getPeopleMap().get(current.getMomId());
                queue.add(mom);
                seen.put(mom.getId(), null);
                ancestors.add(mom);
            }
        }
        return ancestors;
    }

    public static HashMap<Long, Person> getPeopleMap() {
        return tree == null ? null : tree.getPeople();
    }

    public static Person getPerson(Long id) {
        if (getPeopleMap() == null || id == null) {
            return null;
        }
        return getPeopleMap().get(id);
    }

    /**
     * Gives the view focus first, then asks the input method manager to hide the keyboard for that
     * view's window.
     */
    public static void hideKeyboardFromView(View view) {
        if (view != null) {
            view.requestFocus();
            ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboardFromActivity(FragmentActivity fragmentActivity) {
        // Does nothing when no view in the activity has focus, because the window token comes from
        // the focused view.
        if (fragmentActivity != null && fragmentActivity.getCurrentFocus() != null) {
            ((InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(fragmentActivity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Reads one Java-serialized object from the app's private files directory; a missing file or
     * any read or class error gives null, and the stream is closed in every case.
     */
    public static Object loadObject(Context context, String fileName) {
        Object result = null;
        if (!(fileName == null || context == null)) {
            if (new File(context.getFilesDir(), fileName).exists()) {
                try (ObjectInputStream objectInputStream = new ObjectInputStream(context.openFileInput(fileName))) {
                    result = objectInputStream.readObject();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Expects the file to hold the JSON string that saveData writes; with no readable file, tree
     * becomes a new empty Data.
     */
    public static void loadData(Context context, String fileName) {
        if (context != null) {
            if (gson == null) {
                gson = new Gson();
            }
            String json = (String) loadObject(context, fileName);
            if (json == null) {
                tree = new Data();
                return;
            }
            // A parse error keeps the tree from before the call, or leaves an empty Data when
            // there was none.
            try {
                tree = gson.fromJson(json, Data.class);
            } catch (Exception ignored) {
            }
            if (tree == null) {
                tree = new Data();
            }
        }
    }

    /**
     * MODE_PRIVATE overwrites the file each time. loadData parses the stored
     * string as JSON into Data, so tree.toString() must produce that form.
     */
    public static void saveData(Context context) {
        // tree is read before context is checked, so it must be set even when context is null;
        // loadData must be given family_tree.txt to read this file back.
        String data = tree.toString();
        if (context != null) {
            try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(context.openFileOutput("family_tree.txt", Context.MODE_PRIVATE))) {
                objectOutputStream.writeObject(data);
            } catch (Exception ignored) {
            }
        }
    }

    public static boolean sameId(Long first, Long second) {
        // Compares values, not boxed references; null matches nothing, not even another null,
        // unlike isEqual.
        return first != null && second != null && first.longValue() == second.longValue();
    }

    // Puts the person into an empty slot and clears their old slot.
    public static boolean tryPlacePerson(int index, Person person, List<Long> list) {
        // Refuses a null list or person, an index outside the list, or the column the person is
        // already in.
        if (list != null && person != null && index >= 0 && index < list.size() && person.getX() != index) {
            // Only an empty slot is taken; an occupied slot returns false and changes nothing.
            if (list.get(index) != null) {
                return false;
            }
            int x = person.getX();
            person.setX(index);
            list.set(index, person.getId());
            // The old slot is cleared only when the previous X lies inside this list, so a
            // previous X of -1 clears nothing.
            if (x > -1 && x < list.size()) {
                list.set(x, null);
            }
            return true;
        }
        return false;
    }

    public static List<Long> rowAt(int index) {
        // Null when rows is null or the index falls outside it.
        return rows == null ? null : (index <= -1 || index >= rows.size()) ? null : rows.get(index);
    }

    public static boolean insertRow(int width, int index, int column, Long id) {
        if (rows == null || id == null) {
            return false;
        }
        // Builds a row of width slots with id at column and every other slot empty; a column
        // outside 0 to width-1 leaves the row all empty.
        List<Long> newRow = new ArrayList<>(width);
        for (int slot = 0; slot < width; slot++) {
            newRow.add(slot == column ? id : null);
        }
        // A row inserted before existing ones moves every person at or below index down one Y, so
        // Y keeps matching their row; a negative index shifts everyone and prepends. The new
        // person's Y is not set here.
        if (index < rows.size()) {
            for (Person person : getPeopleMap().values()) {
                if (person != null && person.getY() >= index) {
                    person.setY(person.getY() + 1);
                }
            }
        }
        if (index < 0) {
            rows.add(0, newRow);
        } else if (index < rows.size()) {
            rows.add(index, newRow);
        } else {
            rows.add(newRow);
        }
        return true;
    }

    /**
     * Opens an empty slot at column in every row: it appends an empty slot, then swaps it left
     * until it reaches column, updating each shifted person's X; for [A,B,C] and column 1 this
     * gives [A,empty,B,C].
     */
    public static void insertColumn(int column) {
        if (column >= 0) {
            for (int i = 0; i < rows.size(); i++) {
                List<Long> list = rows.get(i);
                if (column > list.size()) {
                    return;
                }
                list.add(null);
                for (int size = list.size() - 1; size > column; size--) {
                    swapPeople(size, size - 1, list);
                }
            }
        }
    }

    // Moves the person to the given column, shifting neighbours into free slots and, if allowed, adding a column.
    public static boolean placePerson(List<Long> list, Person person, int column, ArrayList<Long> placed, boolean expand) {
        // Tries, in order: the empty target slot, then shifting the target and its right
        // neighbours toward the nearest free slot on the right, then free slots on the left, then
        // with expand a new column. Placed ids are appended to placed.
        if (person != null && column >= 0 && column != person.getX()) {
            // With expand, a target just past the end gets a new column there first.
            if (expand && column == list.size()) {
                insertColumn(column);
            }
            if (column >= list.size()) {
                return false;
            }
            if (list.get(column) == null && tryPlacePerson(column, person, list)) {
                placed.add(person.getId());
                return true;
            }
            int next = column + 1;
            // For each empty slot right of the target, shifts the target and its neighbours up to
            // that slot one column right so the target empties: [A,B,empty,P] with column 0
            // becomes [empty,A,B,P], then P takes column 0 and its old slot is cleared.
            for (int free = next; free < list.size(); free++) {
                if (list.get(free) == null) {
                    int k = free;
                    while (k > column) {
                        swapPeople(k, k - 1, list);
                        k--;
                    }
                    if (tryPlacePerson(column, person, list)) {
                        placed.add(person.getId());
                        return true;
                    }
                }
            }
            // Otherwise moves an empty slot from the left rightward to the target, shifting the
            // people in between one column left.
            for (int free = 0; free < column; free++) {
                if (list.get(free) == null) {
                    for (int k = free; k < column; k++) {
                        swapPeople(k, k + 1, list);
                    }
                    if (tryPlacePerson(column, person, list)) {
                        placed.add(person.getId());
                        return true;
                    }
                }
            }
            if (!expand) {
                return false;
            }
            // Last resort: opens a new column in every row just right of the target and moves the
            // person into it.
            insertColumn(next);
            if (list.get(next) == null) {
                movePerson(next, person, list);
                placed.add(person.getId());
                return true;
            }
        }
        return false;
    }

    // Moves the person to the given column, swapping with whoever is there.
    public static void movePerson(int index, Person person, List<Long> list) {
        if (!(list == null || person == null || index < 0 || index >= list.size())) {
            int x = person.getX();
            if (x != index) {
                // A person whose X lies outside the list is only placed into an empty slot;
                // otherwise the occupant of index, if any, takes the person's old column and both
                // X values are updated.
                if (x < 0 || x >= list.size()) {
                    tryPlacePerson(index, person, list);
                    return;
                }
                Long id = list.get(index);
                person.setX(index);
                Person other = getPerson(id);
                if (other != null) {
                    other.setX(x);
                }
                list.set(x, id);
                list.set(index, person.getId());
            }
        }
    }

    public static void swapPeople(int first, int second, List<Long> list) {
        // Swaps two slots and updates the X of each person found in the tree; empty slots swap
        // too, which is how the other methods move gaps.
        if (first >= 0 && second >= 0 && first < list.size() && second < list.size() && first != second) {
            Long firstId = list.get(first);
            Long secondId = list.get(second);
            Person person = getPerson(firstId);
            if (person != null) {
                person.setX(second);
            }
            person = getPerson(secondId);
            if (person != null) {
                person.setX(first);
            }
            list.set(first, secondId);
            list.set(second, firstId);
        }
    }

    // Moves the person's children in the next row under the person, then recurses into them.
    public static void collectDescendantsInRow(Person person, ArrayList<Long> placed) {
        // placed holds ids already placed. Children are placed at the parent's column without
        // adding columns, so a child that cannot be placed stays put and its own children are not
        // pulled.
        List<Long> nextRow = rowAt(person.getY() + 1);
        // Only the row directly below is searched, so a child stored in any other row is not
        // moved.
        if (nextRow != null) {
            for (int i = 0; i < nextRow.size(); i++) {
                Long id = nextRow.get(i);
                if (id != null && !placed.contains(id)) {
                    Person child = getPerson(id);
                    if (child != null) {
                        // A child is placed at the parent's column whether linked by dad id or mom
                        // id.
                        if (sameId(child.getDadId(), person.getId())) {
                            if (placePerson(nextRow, child, person.getX(), placed, false)) {
                                collectDescendantsInRow(child, placed);
                            }
                        }
                        if (sameId(child.getMomId(), person.getId())) {
                            if (placePerson(nextRow, child, person.getX(), placed, false)) {
                                collectDescendantsInRow(child, placed);
                            }
                        }
                    }
                }
            }
        }
    }

    public static String joinWithBar(List<String> list) {
        // Joins items with '|' and writes null items as nothing: [a, null, b] gives a||b; a null
        // list gives an empty string.
        if (list == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            String item = list.get(i);
            if (item == null) {
                item = "";
            }
            builder.append(item);
            if (i < list.size() - 1) {
                builder.append('|');
            }
        }
        return builder.toString();
    }

    public static void setEnabledRecursive(View view, boolean enabled) {
        if (view != null) {
            // Children are changed before the group itself, down the whole view hierarchy.
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    setEnabledRecursive(viewGroup.getChildAt(i), enabled);
                }
            }
            view.setEnabled(enabled);
        }
    }

    public static boolean isEqual(Object first, Object second) {
        // Two nulls count as equal here; otherwise the result comes from first.equals.
        return first == second || (first != null && first.equals(second));
    }
}

/*
 * A vertical LinearLayout that shows the family tree as a grid of TextView cells, one horizontal
 * row per generation, with one-finger panning, pinch stretching, and parent lines drawn behind the
 * cells. LayoutTask builds FamilyTreeUtils.rows in the background from the people's stored
 * positions, and its post step calls rebuildGrid. rebuildGrid creates or reuses the cells and tags
 * each one with a person id. rebuildGrid and onSizeChanged set needsRelayout and call
 * startLineTask, whose LineTask turns the grid shape and view size into line end points for
 * onDraw, then scrolls toward the last selected person. State is shared through static
 * FamilyTreeUtils fields and through the owning MainActivity, reached via the listener, while
 * scale and text size persist in SharedPreferences.
 */
package com.blogspot.fentaro.familytree.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.blogspot.fentaro.familytree.MainActivity;
import com.blogspot.fentaro.familytree.model.Person;

import handlers.ActivityRef;

import app.familytree.util.FamilyTreeUtils;
import app.familytree.util.Formats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ZoomLL extends LinearLayout {

    /**
     * Latest size from onSizeChanged. LineTask divides it into cells, and the pan clamps use it as
     * the full extent.
     */
    public int viewWidth, viewHeight;
    /**
     * Cells per grid row. It is set by rebuildGrid from the first row, which LayoutTask padding
     * makes valid for every row, and by LayoutTask itself.
     */
    public int columns;
    public boolean genderBeforeName, showTextDates, showDates;
    public boolean compactNames, initialsOnly, colorByGender = true, longDates, showNotes;
    public boolean showGender;
    /**
     * Unscaled size and visible window size. onScale multiplies them by the scale, and panning
     * keeps offsetX within minWidth - viewWidth .. 0 (likewise for Y).
     */
    public int minHeight, minWidth;
    public int textSize = 14;
    /**
     * Grid of person ids, with null for an empty cell. LayoutTask pads every row to the same
     * length.
     */
    public List<List<Long>> rows;
    /**
     * Each entry is {x1, y1, x2, y2, kind}, where kind 0 is drawn dashed (mother) and anything
     * else solid (father). It is replaced whole in LineTask.onPostExecute.
     */
    public List<int[]> lines;
    /**
     * The click handler and LineTask cast this to ActivityRef to reach MainActivity, so a listener
     * set here has to be one. When it is null, both skip that work.
     */
    public Listener listener;
    public SharedPreferences prefs;
    /**
     * Person id to bound cell. rebuildGrid fills it and refreshText walks it.
     */
    public HashMap<Long, TextView> viewsById;
    public float scaleX = 1f, scaleY = 1f; //Initial values of scale
    /**
     * Current translation passed to setX/setY. Panning keeps it at or below 0.
     */
    public float offsetX, offsetY; //Pinch and zoom code
    public float lastTouchX, lastTouchY;
    /**
     * Only MOVE events from the pointer that went down are used for panning.
     */
    public int activePointerId = Integer.MIN_VALUE;
    public float tapSlop = 38f; //Distance in pixels a touch can wander before we think the user is scrolling (as opposed to tapping)
    public Paint dashedLinePaint, solidLinePaint, backgroundPaint;
    public boolean needsRelayout; //Flag for the main recalculations method
    public ScaleGestureDetector scaleDetector; //Code for the pinch and zoom
    public final PositionComparator positionComparator = new PositionComparator(); //Used to keep unsorted rows neat
    public final TagClickListener clickListener = new TagClickListener(); //Click listener for the generated TextViews
    /**
     * A value of -1 means no tap is pending. A second finger resets these so the gesture can't end
     * as a click.
     */
    public float downX = -1, downY = -1;
    public long downTime = -1;

    public ZoomLL(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; without this call the background and parent lines
        // would never be painted.
        setWillNotDraw(false);
        setOrientation(VERTICAL);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);
        //Line styles
        dashedLinePaint = new Paint();
        dashedLinePaint.setAntiAlias(true);
        dashedLinePaint.setColor(Color.RED);
        dashedLinePaint.setStyle(Paint.Style.STROKE);
        dashedLinePaint.setStrokeJoin(Paint.Join.ROUND);
        // 32 px on, 16 px off.
        dashedLinePaint.setPathEffect(new DashPathEffect(new float[]{32, 16}, 0));
        dashedLinePaint.setStrokeWidth(4f);
        //
        solidLinePaint = new Paint();
        solidLinePaint.setAntiAlias(true);
        solidLinePaint.setColor(Color.BLUE);
        solidLinePaint.setStyle(Paint.Style.STROKE);
        solidLinePaint.setStrokeJoin(Paint.Join.ROUND);
        solidLinePaint.setStrokeWidth(2f);

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Restores the values written by saveScale under the same keys.
        textSize = prefs.getInt("text_size", textSize);
        scaleX = prefs.getFloat("SCALE", 1f);
        scaleY = prefs.getFloat("SCALE_HEIGHT", 1f);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        // Converts the 38 dp slop to pixels, e.g. 76 px at density 2.
        tapSlop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tapSlop, getResources().getDisplayMetrics());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void saveScale() {
        if (prefs == null) return;
        prefs.edit()
                .putInt("text_size", textSize)
                .putFloat("SCALE", scaleX)
                .putFloat("SCALE_HEIGHT", scaleY)
                .apply();
    }

    /**
     * Builds the cell text: an optional gender symbol before or after the name, then dates and
     * notes at half size, all on a background reflecting the popup flag. Returns null for a
     * missing person or name. Name shortening counts only non-empty words (double spaces are
     * skipped): for "John Ronald Smith", compactNames gives "John Smith", initialsOnly gives "John
     * Ronald", and both give "John".
     */
    public SpannableString buildLabel(Person p) {
        if (p == null || p.getName() == null) return null;

        StringBuilder sb = new StringBuilder();
        //Male ♂ / Female ♀
        if (showGender && genderBeforeName) {
            String gender = p.isFemale() ? "\u2640" : "\u2642";
            sb.append(gender);
        }
        //Name
        if (compactNames || initialsOnly) {
            String[] words = p.getName().split(" ");
            int c = 1;
            for (int i = 0; i < words.length; i++) {
                if (words[i].length() < 1) continue;
                if (c == 1) {
                    sb.append(words[i]);
                } else if (c == 2) {
                    if (!compactNames) {
                        sb.append(" ");
                        sb.append(words[i]);
                    }
                } else if (c > 2) {
                    if (!initialsOnly) {
                        sb.append(" ");
                        sb.append(words[i]);
                    }
                }
                c++;
            }
        } else sb.append(p.getName());

        //Male ♂ / Female ♀
        if (showGender && !genderBeforeName) {
            String gender = p.isFemale() ? "\u2640" : "\u2642";
            sb.append(gender);
        }
        SpannableString label = new SpannableString(sb.toString());

        //Dates
        sb = new StringBuilder();
        if (showDates) {
            if (p.getBorn() != null) {
                if (longDates) {
                    sb.append(Formats.yearMonthDayFormat.format(new Date(p.getBorn())));
                } else {
                    sb.append(Formats.yearFormat.format(new Date(p.getBorn())));
                }
            } else if (showTextDates && !TextUtils.isEmpty(p.getBornTxt())) sb.append(p.getBornTxt().trim());
            sb.append("-");
            if (p.getDied() != null) {
                if (longDates) {
                    sb.append(Formats.yearMonthDayFormat.format(new Date(p.getDied())));
                } else {
                    sb.append(Formats.yearFormat.format(new Date(p.getDied())));
                }
            } else if (showTextDates && !TextUtils.isEmpty(p.getDiedTxt())) sb.append(p.getDiedTxt().trim());

            // With no born or died value sb holds just "-", so the parentheses are added only when
            // at least one side was filled, e.g. "(c. 1900-)".
            if (sb.length() > 1) {
                //Only add the parentheses if the dates were added
                sb.insert(0, "(");
                sb.append(")");
            } else sb = new StringBuilder();
        }
        //Notes
        if (showNotes && !TextUtils.isEmpty(p.getNotes())) sb.append(p.getNotes().trim());

        if (sb.length() > 0) {
            SpannableString dates = new SpannableString(sb.toString());
            RelativeSizeSpan rss = new RelativeSizeSpan(0.5f);
            dates.setSpan(rss, 0, sb.length(), 0);
            // TextUtils.concat keeps the spans of both parts, so only the dates and notes stay at
            // half size.
            label = new SpannableString(TextUtils.concat(label, dates));
        }

        // Yellow while the person's popup flag is set. The click handler clears that flag when the
        // person is deselected.
        BackgroundColorSpan bgColorSpan = new BackgroundColorSpan(p.popup ? Color.YELLOW : Color.WHITE);
        // Spans the whole label, including the smaller dates and notes part.
        label.setSpan(bgColorSpan, 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return label;
    }

    /**
     * Sets tag and text to the given view
     */
    public void bindCell(TextView tv, Person p) {
        // A null person clears the text (buildLabel returns null) and leaves a null tag.
        // TagClickListener treats a null tag as a tap on an empty cell.
        if (tv == null) return;

        SpannableString label = buildLabel(p);
        tv.setText(label);
        tv.setTextSize(textSize);

        Long tag = null;
        if (p == null) tv.setTextColor(Color.BLACK);
        else {
            tv.setTextColor(colorByGender ? (p.isFemale() ? Color.RED : Color.BLUE) : Color.BLACK);
            tag = p.getId();
        }
        tv.setTag(tag);
    }

    /**
     * Updates the text of the rendered views
     */
    public void refreshText() {
        // Re-labels every mapped cell from current person data without rebuilding the grid. Used
        // after selection changes so highlights update.
        if (viewsById == null) return;
        for (Long id : viewsById.keySet()) {
            if (id == null) continue;

            TextView tv = viewsById.get(id);
            if (tv == null) continue;

            Person p = FamilyTreeUtils.getPerson(id);
            SpannableString label = buildLabel(p);
            tv.setText(label);
            //Make sure the person is still in the tree
            if (p == null) continue;
            tv.setTextColor(colorByGender ? (p.isFemale() ? Color.RED : Color.BLUE) : Color.BLACK);
        }
    }

    /**
     * Syncs the child views with FamilyTreeUtils.rows. Views are rebuilt only when the shape
     * differs (column count changed from the last build, row count, or first-row cell count);
     * otherwise the existing cells are rebound in place. Either way it then asks LineTask for
     * fresh lines.
     */
    public void rebuildGrid() {
        rows = FamilyTreeUtils.rows;

        if (rows == null || rows.size() < 1) {
            //Clear the view
            removeAllViews();
            FamilyTreeUtils.maxRowWidth = 0;
            needsRelayout = true;
            startLineTask();
            return;
        }

        //Column count - every row should have the same size
        columns = rows.get(0).size();

        //If the data changed, let's recreate child view structure from scratch
        boolean rowsChanged = columns != FamilyTreeUtils.maxRowWidth;
        // maxRowWidth records the column count of the last build, so a change there forces a full
        // rebuild even if the child counts happen to match.
        if (rowsChanged || getChildCount() != rows.size() || getChildCount() < 1 ||
                !(getChildAt(0) instanceof LinearLayout) || ((LinearLayout) getChildAt(0)).getChildCount() != columns) {
            removeAllViews();

            // Equal weights give each cell an equal share of its row and each row an equal share
            // of the height. LineTask relies on that even grid when it puts line ends at cell
            // centres.
            LayoutParams cellParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            cellParams.weight = 1; cellParams.gravity = Gravity.CENTER;

            LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            rowParams.weight = 1; rowParams.gravity = Gravity.CENTER_VERTICAL;

            //One horizontal row of empty cells per grid row
            for (int row = 0; row < rows.size(); row++) {
                LinearLayout rowLayout = new LinearLayout(getContext());
                rowLayout.setOrientation(HORIZONTAL);
                for (int column = 0; column < rows.get(row).size(); column++) {
                    TextView tv = createCell();
                    rowLayout.addView(tv, cellParams);
                }
                addView(rowLayout, rowParams);
            }
        }

        //Bind people to the existing views
        for (int row = 0; row < rows.size(); row++) {
            final List<Long> thisRow = rows.get(row);
            final View searchIn = getChildAt(row);
            if (!(searchIn instanceof LinearLayout)) continue;
            for (int column = 0; column < thisRow.size(); column++) {
                View v = ((LinearLayout) searchIn).getChildAt(column);
                if (!(v instanceof TextView)) continue;
                TextView tv = (TextView) v;

                if (thisRow.get(column) == null) {
                    bindCell(tv, null);
                } else {
                    Person p = FamilyTreeUtils.getPeopleMap().get(thisRow.get(column));
                    bindCell(tv, p);
                    //Update X and the view map
                    if (p != null) {
                        // Writes the grid column back into the person, so stored X always matches
                        // where the person is shown.
                        p.setX(column);
                        viewsById.put(p.getId(), tv);
                    }
                }
            }
        }
        // Remembered here for the next shape check and read by LineTask as the column count.
        FamilyTreeUtils.maxRowWidth = columns;
        needsRelayout = true;
        startLineTask();
    }

    private TextView createCell() {
        // Returns null without a context. rebuildGrid adds the result as is.
        if (getContext() == null) return null;
        TextView tv = new TextView(getContext());
        tv.setIncludeFontPadding(false);
        tv.setTextSize(textSize);
        tv.setTextColor(Color.BLACK);
        tv.setMinHeight(FamilyTreeUtils.cellMinHeight);
        tv.setId(viewsById.size() + 1);
        tv.setGravity(Gravity.CENTER);
        // Every cell shares one listener, which reads the person id from the view tag.
        tv.setOnClickListener(clickListener);
        return tv;
    }

    /**
     * Runs only when a caller has flagged a relayout, and clears the flag so repeated calls don't
     * queue duplicate line tasks.
     */
    public void startLineTask() {
        if (!needsRelayout) return;
        new LineTask().execute();
        needsRelayout = false;
    }

    /**
     * Listener for when views are clicked
     */
    public final class TagClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == null || listener == null) return;

            //Find the tag of the view
            Long id = (Long) v.getTag();

            // This cast fails unless the listener is an ActivityRef.
            MainActivity a = ((ActivityRef) listener).activity;

            if (id == null) {
                //Hide the popup unless several people are selected
                if (a.actionBar.getVisibility() != View.VISIBLE) return;
                if (a.selectedPersons == null || a.selectedPersons.size() < 2) a.setPopupVisible(false);
                return;
            }
            // Taps are ignored while the activity is finishing or paused is set.
            if (!a.isFinishing() && !a.paused) {
                //Find person by ID
                Person p = FamilyTreeUtils.getPeopleMap().get(id);
                if (p != null) {
                    if (a.selectedPersons == null) a.selectedPersons = new ArrayList<>();
                    if (a.selectedPersons.contains(p)) {
                        // Clearing popup removes the yellow background on the next relabel.
                        p.popup = false;
                        a.selectedPersons.remove(p);
                    } else a.selectedPersons.add(p);
                    a.onSelectionChanged();
                    if (a.zoomView != null) a.zoomView.refreshText();
                }
            }
        }
    }

    /**
     * Scale gesture listener for the view
     */
    public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float diffX = Math.abs(detector.getCurrentSpanX() - detector.getPreviousSpanX());
            float diffY = Math.abs(detector.getCurrentSpanY() - detector.getPreviousSpanY());
            float scale = detector.getScaleFactor();
            //Let's scale the view only in one direction at a time
            if (diffX > diffY) {
                scaleX *= scale;

                //Ensure minimum and maximum zoom limits
                scaleX = Math.max(1f, Math.min(scaleX, 9f));
                ViewGroup.LayoutParams lp = getLayoutParams();
                int scaledWidth = (int) (minWidth * scaleX);
                if (scaledWidth < minWidth) scaledWidth = minWidth;
                lp.width = scaledWidth;

                //Set the layout params
                requestLayout();
            } else {
                scaleY *= scale;

                //Ensure minimum and maximum zoom limits
                scaleY = Math.max(1f, Math.min(scaleY, 2.5f));
                ViewGroup.LayoutParams lp = getLayoutParams();
                int scaledHeight = (int) (minHeight * scaleY);
                if (scaledHeight < minHeight) scaledHeight = minHeight;
                lp.height = scaledHeight;

                //Set the layout params
                requestLayout();
            }

            return true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int count = event.getPointerCount();
        if (count > 1) {
            // Let the ScaleGestureDetector handle multi-touch events
            scaleDetector.onTouchEvent(event);
            downX = -1; downY = -1; downTime = -1;

            if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action ||
                    MotionEvent.ACTION_OUTSIDE == action || MotionEvent.ACTION_POINTER_UP == action) {
                //Make sure the zoomed or panned image returns within the original boundaries
                if (offsetX < minWidth - viewWidth) offsetX = minWidth - viewWidth;
                if (offsetY < minHeight - viewHeight) offsetY = minHeight - viewHeight;
                setX(offsetX); setY(offsetY); invalidate();
            }
        } else {
            final float sx = offsetX;
            final float sy = offsetY;
            // Raw screen coordinates are used because the view itself moves under the finger,
            // which would distort view-relative deltas.
            final float x = event.getRawX();
            final float y = event.getRawY();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    lastTouchX = x;
                    lastTouchY = y;
                    activePointerId = event.getPointerId(0);
                    downX = x; downY = y;
                    downTime = System.currentTimeMillis();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    final int pointerId = event.getPointerId(0);
                    if (pointerId != activePointerId) return true;
                    float dx = (x - lastTouchX);
                    float dy = (y - lastTouchY);
                    offsetX += dx; offsetY += dy;
                    // Keeps the view covering the window, e.g. viewWidth 1500 and minWidth 500
                    // allow offsetX from -1000 to 0.
                    if (offsetX < minWidth - viewWidth) offsetX = minWidth - viewWidth;
                    if (offsetY < minHeight - viewHeight) offsetY = minHeight - viewHeight;
                    if (offsetX > 0) offsetX = 0;
                    if (offsetY > 0) offsetY = 0;
                    // Repositions and redraws only when the clamped offset actually changed.
                    if (sx != offsetX || sy != offsetY) { setX(offsetX); setY(offsetY); invalidate(); }
                    lastTouchX = x; lastTouchY = y;
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    //Only a short tap that stayed in place is passed on
                    if (downTime > -1 && downX != -1 && downY != -1 &&
                            System.currentTimeMillis() - downTime < 380 &&
                            Math.abs(x - downX) < tapSlop && Math.abs(y - downY) < tapSlop) {
                        break;
                    }
                    return true;
                }
                default:
                    return true;
            }
            //Downs and taps are passed on to the children
            super.dispatchTouchEvent(event);
        }

        return true; //Handled
    }

    /**
     * Shifts the vertical position by the shared spacing offset
     */
    @Override
    public void setY(float value) {
        // Every vertical placement is shifted by the shared spacing, including panning and the "y"
        // animation in LineTask. offsetY itself is stored without it.
        super.setY(value + FamilyTreeUtils.spacing);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size is stored even when zero, but lines are only computed for a positive size.
        viewWidth = w;
        viewHeight = h;
        if (w <= 0 || h <= 0) return;
        needsRelayout = true;
        startLineTask();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Children are drawn after onDraw, so the background and lines lie beneath the cell text.
        canvas.drawPaint(backgroundPaint);

        try {
            if (lines == null) return;
            for (int i = 0; i < lines.size(); i++) {
                int[] values = lines.get(i);
                // A null entry ends drawing for the rest of the list. Any drawing error is
                // swallowed, leaving the lines drawn so far.
                if (values == null) return;
                Paint p = values[4] == 0 ? dashedLinePaint : solidLinePaint;
                canvas.drawLine(values[0], values[1], values[2], values[3], p);
            }
        } catch (Exception ex) { }
    }

    //Receives the view's callbacks
    public interface Listener {
    }

    /**
     * Generates the data grid in a linear layout structure
     */
    public final class LayoutTask extends AsyncTask {
        @Override
        public Object doInBackground(Object... params) {
            boolean fromVersion3 = false;
            if (params != null) {
                // Null params means the non-version-3 path. Otherwise params[0] must be a Boolean.
                fromVersion3 = ((boolean) params[0]);
            }
            rows = new ArrayList<>();
            //Collect levels & rows
            List<Integer> levels = new ArrayList<>();
            List<Person> problematic = new ArrayList<>();
            // With no people, maxX stays -1, and the column count falls back to the longest row.
            int minX = Integer.MAX_VALUE, maxX = -1;
            long maxId = 1;
            for (Person p : FamilyTreeUtils.getPeopleMap().values()) {
                if (p == null) continue;
                if (minX > p.getX()) minX = p.getX();
                if (maxX < p.getX()) maxX = p.getX();
                if (p.getId() == Long.MIN_VALUE) problematic.add(p);
                if (maxId < p.getId()) maxId = p.getId();
                int lvl = fromVersion3 ? p.getLevel() : p.getY();
                // One empty row per distinct level. After sorting, a level's index in levels is
                // its row index.
                if (levels.contains(lvl)) continue;
                levels.add(lvl);
                rows.add(new ArrayList<>());
            }
            Collections.sort(levels);
            //Shift the X axis so it starts at zero
            if (!fromVersion3 && minX > 0) {
                maxX -= minX;
            }

            //Assign rows
            for (Person p : FamilyTreeUtils.getPeopleMap().values()) {
                if (p == null) continue;

                if (!fromVersion3) {
                    if (minX > 0) p.setX(p.getX() - minX);
                }

                int row = levels.indexOf(fromVersion3 ? p.getLevel() : p.getY());
                if (row < 0 || row >= levels.size()) continue;

                if (fromVersion3) {
                    // Reverses the sorted level order: with levels [1, 2, 3], level 3 sits at
                    // index 2 and gets Y 0, the top row. Only this path adds ids to rows here; the
                    // other fills rows in the placement loop below.
                    p.setY(levels.size() - 1 - row);
                    p.clearLevel();
                    // Long.MIN_VALUE marks an unset value here and becomes null.
                    if (FamilyTreeUtils.sameId(p.getBorn(), Long.MIN_VALUE)) p.setBorn(null);
                    if (FamilyTreeUtils.sameId(p.getDied(), Long.MIN_VALUE)) p.setDied(null);
                    if (FamilyTreeUtils.sameId(p.getDadId(), Long.MIN_VALUE)) p.setDadId(null);
                    if (FamilyTreeUtils.sameId(p.getMomId(), Long.MIN_VALUE)) p.setMomId(null);

                    rows.get(p.getY()).add(p.getId());
                } else {
                    p.setY(row);
                }
            }

            if (maxId > FamilyTreeUtils.tree.getMaxId()) FamilyTreeUtils.tree.fixMaxId(maxId);
            //Re-add people with an invalid id to the tree
            for (Person p : problematic) {
                if (FamilyTreeUtils.tree == null) continue;
                FamilyTreeUtils.tree.addPerson(p);
            }

            FamilyTreeUtils.tree.fixVersion(4);
            //Determine how many columns we need
            if (fromVersion3 || maxX < 0) {
                columns = 0;
                for (int i = 0; i < rows.size(); i++) {
                    List<Long> row = rows.get(i);
                    if (row == null) continue;
                    if (row.size() > columns) columns = row.size();
                }
            } else columns = maxX + 1;

            for (int i = 0; i < rows.size(); i++) {
                List<Long> row = rows.get(i);
                //For a version-3 tree, order each row by X
                if (fromVersion3) Collections.sort(row, positionComparator);
                //Make the rows same size (some will be shorter than others)
                int diff = columns - row.size();
                // Null padding makes every row exactly columns long, which rebuildGrid and
                // LineTask rely on.
                for (int c = 0; c < diff; c++) row.add(null);
            }

            // Rebuilt from scratch on each run: parent id to child ids, without duplicates.
            FamilyTreeUtils.motherChildren = new HashMap<>();
            FamilyTreeUtils.fatherChildren = new HashMap<>();
            //Set the X-Y Positions
            for (Person p : FamilyTreeUtils.getPeopleMap().values()) {
                if (p == null) continue;
                ArrayList<Long> list;
                //Index children by mother and father
                if (p.getMomId() != null) {
                    list = FamilyTreeUtils.motherChildren.get(p.getMomId());
                    if (list == null) list = new ArrayList<>();
                    if (!list.contains(p.getId())) {
                        list.add(p.getId());
                        FamilyTreeUtils.motherChildren.put(p.getMomId(), list);
                    }
                }
                if (p.getDadId() != null) {
                    list = FamilyTreeUtils.fatherChildren.get(p.getDadId());
                    if (list == null) list = new ArrayList<>();
                    if (!list.contains(p.getId())) {
                        list.add(p.getId());
                        FamilyTreeUtils.fatherChildren.put(p.getDadId(), list);
                    }
                }
                //Compute & correct Y axis
                if (p.getY() < 0 || p.getY() >= rows.size()) {
                    p.setY(0);
                }

                //Compute & correct X axis
                List<Long> subRow = rows.get(p.getY());
                // An out-of-range X is first replaced by the person's existing index in the row,
                // if any.
                if (p.getX() < 0 || p.getX() >= subRow.size()) {
                    int entry = subRow.indexOf(p.getId());
                    if (entry > -1) {
                        p.setX(entry);
                    }
                }
                // Still out of range, the person takes the rightmost empty cell; in range, they
                // claim their cell if it is empty. E.g. row [7, null, null] and X 5 for person 9
                // gives X 2 and row [7, null, 9].
                if (p.getX() < 0 || p.getX() >= subRow.size()) {
                    for (int i = subRow.size() - 1; i > -1; i--) {
                        if (subRow.get(i) != null) continue;
                        p.setX(i);
                        subRow.set(p.getX(), p.getId());
                        break;
                    }
                } else if (subRow.get(p.getX()) == null) {
                    subRow.set(p.getX(), p.getId());
                }

                // Reached when the row had no empty cell; X falls back to 0.
                if (p.getX() < 0 || p.getX() >= subRow.size()) p.setX(0);

                //Clean up possible duplicate entries
                if (!FamilyTreeUtils.sameId(subRow.get(p.getX()), p.getId())) {
                    for (int ii = 0; ii < subRow.size(); ii++) {
                        if (subRow.get(ii) != null) continue;
                        FamilyTreeUtils.movePerson(ii, p, subRow);
                        break;
                    }
                }
            }
            FamilyTreeUtils.rows = rows;

            // arrange runs only after a version-3 import, and only when a listener is set.
            if (fromVersion3 && listener != null) FamilyTreeUtils.arrange();
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                // Runs on the UI thread, so view changes are allowed here. Any error during the
                // rebuild is swallowed.
                rebuildGrid();
            } catch (Exception ignored) { }
        }
    }

    /**
     * Computes line geometry
     */
    public final class LineTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] params) {
            if (rows == null || viewWidth < 1 || viewHeight < 1) return null;
            // Filled here and handed to onDraw only in onPostExecute, on the UI thread.
            List<int[]> lines = new ArrayList<>();
            //Line solid or dashed
            //Get line X, Y using cell width&height and x, y
            float w = viewWidth / 2f, h = viewHeight / 2f;
            if (FamilyTreeUtils.maxRowWidth > 0) w = viewWidth / (FamilyTreeUtils.maxRowWidth * 2f);
            if (rows.size() > 0) h = viewHeight / (rows.size() * 2f);
            for (int y = rows.size() - 1; y > -1; y--) {
                for (int x = 0; x < rows.get(y).size(); x++) {
                    Long id = rows.get(y).get(x);
                    if (id == null) continue;
                    Person person = FamilyTreeUtils.getPeopleMap().get(id);
                    if (person == null || (person.getDadId() == null && person.getMomId() == null)) continue;
                    //Person XY
                    int[] values = new int[5];
                    values[0] = (int) ((x * 2 + 1) * w);
                    values[1] = (int) ((y * 2 + 1) * h);
                    //Parent XY
                    if (y - 1 >= 0) {
                        if (person.getDadId() != null) {
                            values[2] = (int) ((rows.get(y - 1).indexOf(person.getDadId()) * 2 + 1) * w);
                            values[3] = (int) ((y * 2 + 1 - 2) * h);
                            values[4] = 1;
                            lines.add(values);
                        }
                        // Each parent needs its own array because the father's array is already
                        // stored in lines.
                        values = new int[5];
                        values[0] = (int) ((x * 2 + 1) * w);
                        values[1] = (int) ((y * 2 + 1) * h);
                        if (person.getMomId() != null) {
                            values[2] = (int) ((rows.get(y - 1).indexOf(person.getMomId()) * 2 + 1) * w);
                            values[3] = (int) ((y * 2 + 1 - 2) * h);
                            values[4] = 0;
                            lines.add(values);
                        }
                    }
                }
            }
            return lines;
        }

        @Override
        public void onPostExecute(Object o) {
            if (o != null) {
                // A null result (no rows or zero size) keeps the previous lines.
                lines = (List<int[]>) o;
                invalidate();
            }
            super.onPostExecute(o);
            // Without a listener the activity is never touched, including showProgress.
            if (listener == null) return;

            MainActivity a = ((ActivityRef) listener).activity;
            if (a.actionBar.getVisibility() == View.VISIBLE) {
                a.updateButtons();

                //Focus the last selected person, or the current one
                if (a.zoomView != null) {
                    ZoomLL zoom = a.zoomView;
                    // Targets the most recently added selection, otherwise the activity's current
                    // person.
                    Person last = (a.selectedPersons != null && a.selectedPersons.size() >= 1) ? a.selectedPersons.get(a.selectedPersons.size() - 1) : a.selectedPerson;

                    if (last != null && zoom.rows != null && zoom.rows.size() >= 1 && zoom.viewWidth >= 1 && zoom.viewHeight >= 1 &&
                            zoom.minWidth >= 1 && zoom.minHeight >= 1 && zoom.columns >= 1) {
                        //We need to find geometry & position
                        float cellWidth = zoom.viewWidth / zoom.columns;
                        float left = last.getX() * cellWidth + cellWidth / 2f;
                        float localX = left - zoom.minWidth / 2;
                        float targetX = localX < 0 ? 0 : -localX;
                        if (localX > zoom.viewWidth - zoom.minWidth) targetX = -(zoom.viewWidth - zoom.minWidth);

                        // The same centring applies vertically, using whole-pixel cell heights.
                        int cellHeight = zoom.viewHeight / zoom.rows.size();
                        int top = last.getY() * cellHeight + cellHeight / 2;
                        float localY = top - zoom.minHeight / 2;
                        float targetY = localY < 0 ? 0 : -localY;
                        if (localY > zoom.viewHeight - zoom.minHeight) targetY = -(zoom.viewHeight - zoom.minHeight);

                        //Animate the scroll
                        ObjectAnimator xAnim = null, yAnim = null;
                        // Offsets are compared and stored as whole pixels, so a sub-pixel
                        // difference still triggers a move. The "y" animation goes through the
                        // overridden setY, which adds the spacing.
                        if (zoom.offsetX != (int) targetX) {
                            zoom.offsetX = (int) targetX;
                            xAnim = ObjectAnimator.ofFloat(zoom, "x", zoom.offsetX);
                        }
                        if (zoom.offsetY != (int) targetY) {
                            zoom.offsetY = (int) targetY;
                            yAnim = ObjectAnimator.ofFloat(zoom, "y", zoom.offsetY);
                        }

                        // Both axes animate together when both changed.
                        if (xAnim != null && yAnim != null) {
                            AnimatorSet animSet = new AnimatorSet();
                            animSet.playTogether(xAnim, yAnim);
                            animSet.start();
                        } else if (xAnim != null) {
                            xAnim.start();
                        } else if (yAnim != null) {
                            yAnim.start();
                        }
                    }
                }
            }
            // Runs whenever a listener is set, even when the action bar is hidden.
            a.showProgress(false, false);
        }
    }
}

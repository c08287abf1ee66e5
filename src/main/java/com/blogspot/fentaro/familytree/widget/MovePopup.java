/*
 * Shows one person's name with left, right and done controls in a panel that a finger can drag.
 * setId looks the person up in the shared FamilyStore, shows the panel and calls refresh, which
 * reads person directly and so needs a person to have been found first. Click handlers receive
 * this panel and reach person and listener through the package-private fields. setReal places the
 * panel, and onTouchEvent then shifts it by raw screen deltas.
 */
package com.blogspot.fentaro.familytree.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blogspot.fentaro.familytree.R;
import com.blogspot.fentaro.familytree.model.Person;
import com.blogspot.fentaro.familytree.util.FamilyStore;

public class MovePopup extends LinearLayout {

    private TextView nameView;

    Person person;

    View leftButton;

    View rightButton;

    private View doneButton;

    /**
     * Last offset applied by setReal, so a repeated call with the same value leaves a dragged
     * position alone.
     */
    private float realOffset;

    MoveListener listener;

    private int marginLeft;

    private int barHeight;

    public MovePopup(Context context) {
        super(context);

        initViews();
    }

    public MovePopup(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public MovePopup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    public MovePopup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.move_popup, this);

        setBackgroundResource(R.drawable.grey_transp);

        nameView = (TextView) findViewById(R.id.moveName);
        leftButton = findViewById(R.id.moveLeft);
        rightButton = findViewById(R.id.moveRight);
        doneButton = findViewById(R.id.moveDone);

        leftButton.setOnClickListener(new MoveLeftListener(this));
        rightButton.setOnClickListener(new MoveRightListener(this));
        doneButton.setOnClickListener(new MoveDoneListener(this));

        marginLeft = getResources().getDimensionPixelSize(R.dimen.margin_l3);
        barHeight = getResources().getDimensionPixelSize(R.dimen.bar);
    }

    /**
     * Id of the pointer that pressed down; moves reported for any other pointer are ignored.
     */
    private int mActivePointerId;
    private float posX, posY;
    private float lastRawX, lastRawY;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);

        //don't allow more than 1 finger to trigger
        if (ev.getPointerCount() <= 1) {
            final float prevX = posX;
            final float prevY = posY;
            final float rawX = ev.getRawX();
            final float rawY = ev.getRawY();

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mActivePointerId = ev.getPointerId(0);

                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Raw screen coordinates keep the delta independent of the panel's own
                    // movement: a finger going from rawX 300 to 310 shifts posX by 10 even though
                    // the view moved under it.
                    if (ev.getPointerId(0) == mActivePointerId) {
                        final float dx = rawX - lastRawX;
                        final float dy = rawY - lastRawY;

                        posX += dx;
                        posY += dy;

                        if (prevX != posX || prevY != posY) {
                            setX(posX);
                            setY(posY);

                            invalidate();
                        }
                    } else {
                        return true;
                    }

                    break;
                }
                default: {
                    // Up, cancel and other actions return here, so lastRawX and lastRawY stay as
                    // they were.
                    return true;
                }
            }
            lastRawX = rawX;
            lastRawY = rawY;
        }

        return true;
    }

    public void setId(long id) {
        // An unknown id leaves person null and the visibility unchanged.
        person = (Person) FamilyStore.instance.getPeople().get(id);

        if (person != null) {
            setVisibility(VISIBLE);

            refresh();
        }
    }

    public void setListener(MoveListener listener) {
        this.listener = listener;
    }

    public final void refresh() {
        nameView.setText(person.getName());

        // With a row size of 4, x of 0 disables only left and x of 3 only right; a row size of 1
        // disables both.
        setEnabledRecursive(leftButton, person.getX() > 0);
        setEnabledRecursive(rightButton, person.getX() < person.getRowSize() - 1);
    }

    public void setReal(int offset) {
        // Integer halving of what remains after the bar: an offset of 500 with a bar of 100 gives
        // a y of 200.
        offset = (offset - barHeight) / 2;

        if (realOffset != offset) {
            posX = marginLeft;
            posY = offset;

            realOffset = offset;

            setX(posX);
            setY(posY);

            requestLayout();
        }
    }

    /**
     * Children follow too, so views nested inside a control match its enabled state.
     */
    private void setEnabledRecursive(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            for (int idx = 0; idx < group.getChildCount(); idx++) {
                setEnabledRecursive(group.getChildAt(idx), enabled);
            }
        }
    }
}

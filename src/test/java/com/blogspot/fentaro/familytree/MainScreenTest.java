package com.blogspot.fentaro.familytree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.familytree.util.FamilyTreeUtils;

/** The jobs of the main screen: the tree view and its bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends TestSupport {
    @Test
    public void addFirstPerson() {
        MainActivity activity = start(null);
        activity.findViewById(R.id.btnPlus).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.edtName)).setText("Ann Lee");
        activity.findViewById(R.id.txtRight).performClick();
        idle();
        assertEquals(1, FamilyTreeUtils.getPeopleMap().size());
        assertTrue(cell(activity, "Ann Lee").getText().toString().startsWith("Ann Lee"));
        assertEquals(View.GONE, activity.findViewById(R.id.btnPlus).getVisibility());
    }
}

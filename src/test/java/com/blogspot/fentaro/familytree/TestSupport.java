/*
 * Gives the Robolectric screen tests a shared base. Before each test, resetState clears the static
 * tree and layout state held in FamilyTreeUtils, makes AsyncTasks run inline and stores the
 * first-run flag as false. start can then save a tree and launch MainActivity fresh. idle and
 * waitFor drive the paused main looper, person adds members to a tree, and cell finds the view
 * that MainActivity's zoom view keeps for a person's id.
 */
package com.blogspot.fentaro.familytree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.blogspot.fentaro.familytree.model.Data;
import com.blogspot.fentaro.familytree.model.Person;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.function.BooleanSupplier;

import app.familytree.util.FamilyTreeUtils;

/** Shared steps of the screen tests: a clean start from the launcher and a way to wait. */
public abstract class TestSupport {
    protected Context context;

    @Before
    public void resetState() {
        context = RuntimeEnvironment.getApplication();
        // FamilyTreeUtils keeps these in static fields, which outlive a single test in the same
        // JVM, so each one is cleared here before the next launch.
        FamilyTreeUtils.tree = null;
        FamilyTreeUtils.rows = null;
        FamilyTreeUtils.motherChildren = null;
        FamilyTreeUtils.fatherChildren = null;
        FamilyTreeUtils.unionsMap = null;
        FamilyTreeUtils.maxRowWidth = 0;
        // AsyncTasks run at once on the calling thread; their results are posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // commit writes synchronously, so the value is stored before start launches the activity.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("IS_FIRST_TIME", false).commit();
    }

    /** Saves tree as the stored one, then starts the app from its launcher intent. */
    protected MainActivity start(Data tree) {
        if (tree != null) {
            FamilyTreeUtils.tree = tree;
            // The tree is cleared again once saved, so no in-memory tree is left over for the
            // launch.
            FamilyTreeUtils.saveData(context);
            FamilyTreeUtils.tree = null;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup drives the activity through create, start and resume; idle then runs what those
        // steps posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, for work on other threads; fails after 10 s. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s limit; each round runs whatever other threads have
        // posted to the main looper by then.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Checked once more, so a condition met during the last round still passes.
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    protected static Person person(Data tree, String name, boolean female, int x, int y, Long momId, Long dadId) {
        Person p = new Person();
        p.setName(name);
        p.setFemale(female);
        p.setX(x);
        p.setY(y);
        p.setMomId(momId);
        p.setDadId(dadId);
        tree.addPerson(p);
        return p;
    }

    /** The tree cell that shows the person, found by name. */
    protected static TextView cell(MainActivity activity, String name) {
        // A linear search: with duplicate names, the first match in the map's order wins.
        for (Person p : FamilyTreeUtils.getPeopleMap().values()) {
            if (name.equals(p.getName())) {
                return activity.zoomView.viewsById.get(p.getId());
            }
        }
        throw new AssertionError("no cell for " + name);
    }
}

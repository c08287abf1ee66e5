/*
 * Runs a cold start of MainActivity the way the launcher does and checks the first-run state: a
 * help dialog on top, the plus button visible and the IS_FIRST_TIME preference written. It then
 * draws the whole window into a bitmap and saves it as a PNG for viewing. NATIVE graphics mode is
 * what lets the canvas draw real pixels.
 */
package com.blogspot.fentaro.familytree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/** Starts the app from its launcher intent and writes a picture of the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Test
    public void firstLaunchShowsHelpOverEmptyTreeWithPlusButton() throws Exception {
        // Looked up by package name, so the start goes through the manifest's launcher entry
        // rather than naming the activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.blogspot.fentaro.familytree");
        // setup() runs create, start, post-create, resume and visible, so the views are laid out
        // before any checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The most recent dialog is taken to be the help.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPlus).getVisibility());
        assertTrue(activity.prefs.contains("IS_FIRST_TIME"));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor size; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot open; PNG ignores the quality of 100.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

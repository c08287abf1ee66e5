/*
 * Drives each main-menu job of MainActivity under Robolectric and checks the results: the static
 * tree in FamilyTreeUtils, the cells on screen, the files in the app's files folder, and the
 * intents started. Each test builds a tree with person, starts the screen, and reaches a job
 * through menu(), which opens the more-dialog and clicks one item. idle() runs after every step so
 * queued work is done before the asserts. Dialogs are reached as ShadowDialog's latest one, so
 * button(), rename() and message() must follow right after the step that opened the dialog.
 * FamilyTreeUtils.tree is static and shared by every activity a test starts, so tests set or null
 * it before starting one.
 */
package com.blogspot.fentaro.familytree;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.google.android.material.R.id.snackbar_action;
import static com.google.android.material.R.id.snackbar_text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import com.blogspot.fentaro.familytree.model.Data;
import com.blogspot.fentaro.familytree.model.Person;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;

import app.familytree.util.FamilyTreeUtils;
import app.familytree.util.Formats;
import app.ui.AddPersonFragment;
import app.ui.BackupsFragment;
import app.ui.SettingsFragment;
import handlers.DataCallback;

/** The menu jobs, each from the launcher start, then rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest extends TestSupport {
    /**
     * A version-3 tree with no row or column, only level: Mom is at level 1 above Kid at level 0.
     * The conversion tests expect rows from level with the highest on top, so Mom gets row 0 and
     * Kid gets row 1.
     */
    private static final String V3 = "{\"people\":{\"1\":{\"id\":1,\"name\":\"Mom\",\"female\":true,\"level\":1},"
            + "\"2\":{\"id\":2,\"name\":\"Kid\",\"momId\":1,\"level\":0}},\"version\":3,\"maxId\":2}";

    /** FileProvider caches its roots statically, pointing at an earlier test's folder. */
    @Before
    public void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Covers the save on pause, the reload on the next start, and the move of the old text size
     * setting, all in one run.
     */
    @Test
    public void saveOnPauseReloadAtNextStartMoveTextSizeAndConvertVersion3() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Sets the old float key. After start the zoom view has size 17 and the key reads 0, so
        // 17.6 is cut to 17 and the old key is left at zero rather than missing, since a missing
        // key would read -1.
        prefs.edit().putFloat("TEXT_SIZE", 17.6f).commit();
        FamilyTreeUtils.tree = new Gson().fromJson(V3, Data.class);
        // Stored before the launch, so the first start reads the version-3 tree from storage.
        FamilyTreeUtils.saveData(context);
        // Built the way the launcher starts the app.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        assertEquals(17, first.get().zoomView.textSize);
        assertEquals(0f, prefs.getFloat("TEXT_SIZE", -1), 0);
        // This edit reaches the next start only if pause, stop or destroy saves it, because the
        // tree is nulled at 93.
        FamilyTreeUtils.getPerson(2L).setName("Kiddo");
        first.pause().stop().destroy();
        // The newer int key, set between the two runs, is what the second start must use for its
        // size of 12.
        prefs.edit().putInt("text_size", 12).commit();

        // With the static tree gone, start has to load it from storage. That load is what converts
        // it to version 4.
        FamilyTreeUtils.tree = null;
        MainActivity next = start(null);
        assertEquals(4, FamilyTreeUtils.tree.getVersion());
        assertEquals(0, FamilyTreeUtils.getPerson(1L).getY());
        assertEquals(1, FamilyTreeUtils.getPerson(2L).getY());
        // The conversion also leaves Mom's level at 0, not the 1 she had in V3.
        assertEquals(0, FamilyTreeUtils.getPerson(1L).getLevel());
        assertEquals("Kiddo", cell(next, "Kiddo").getText().toString());
        assertEquals(12, next.zoomView.textSize);
    }

    /**
     * Takes backups through their full cycle of create, rename, restore and delete, with the list
     * kept newest first.
     */
    @Test
    public void backupsCreateRenameRestoreDelete() {
        MainActivity a = start(family());
        BackupsFragment f = backups(a);
        f.createButton.performClick();
        shadowOf(f.listView).performItemClick(0);
        assertTrue(f.renameButton.isEnabled() && f.restoreButton.isEnabled());
        // An empty name is not kept. The title falls back to 14 digits plus the people count, so
        // "_3_ppl" for the three people in family().
        rename(f, "");
        assertTrue(f.backups.get(0).getTitle().matches("\\d{14}_3_ppl"));
        rename(f, "old");
        // Renaming gives the file the name backup_old.txt. It is backdated by a minute so the next
        // backup sorts above it, which puts "old" at index 1.
        File old = new File(a.getFilesDir(), "backup_old.txt");
        assertTrue(old.setLastModified(old.lastModified() - 60_000));
        f.createButton.performClick();
        assertEquals("old", f.backups.get(1).getTitle());
        File newest = f.backups.get(0).getFile();
        View row = f.listView.getAdapter().getView(0, null, f.listView);
        assertEquals(f.backups.get(0).getTitle(), ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        // The row shows the modified time, five spaces, then the size in bytes ending in " B".
        assertEquals(Formats.yearMonthDayTimeFormat.format(newest.lastModified()) + "     " + newest.length() + " B",
                ((TextView) row.findViewById(R.id.tvDescription)).getText().toString());
        shadowOf(f.listView).performItemClick(0);
        rename(f, "old"); // taken by another backup: refused, so neither is lost
        assertEquals(2, f.backups.size());

        // Backdated by 30 s, this file is still newer than "old", which is 60 s back. So index 1
        // stays "old", and any backup made now lists first.
        assertTrue(newest.setLastModified(newest.lastModified() - 30_000));
        // Adds a fourth person, so restoring "old" with its three people shows the tree was
        // replaced.
        person(FamilyTreeUtils.tree, "Dan", false, 0, 0, null, null);
        shadowOf(f.listView).performItemClick(1);
        f.restoreButton.performClick();
        idle();
        assertEquals(3, FamilyTreeUtils.getPeopleMap().size());
        assertEquals("Ann", cell(a, "Ann").getText().toString());
        // A successful restore closes the backups screen.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("BackupsFragment"));

        f = backups(a);
        assertEquals(3, f.backups.size());
        // The restore first backed up the four-person tree it replaced, and that backup lists
        // first. With it the list holds three.
        assertTrue(f.backups.get(0).getTitle().endsWith("_4_ppl"));
        shadowOf(f.listView).performItemClick(0);
        shadowOf(f.listView).performItemClick(1);
        // Rename needs exactly one selection, so it is disabled once two rows are picked.
        assertFalse(f.renameButton.isEnabled());
        f.deleteButton.performClick();
        idle();
        // Delete only asks at first: nothing is removed until the dialog's positive button is
        // clicked.
        assertEquals(3, f.backups.size());
        button(BUTTON_POSITIVE);
        assertEquals(1, f.backups.size());
        // Rows 0 and 1 are deleted and only "old", at index 2, is left.
        assertEquals("old", f.backups.get(0).getTitle());
    }

    /**
     * Clearing empties the tree and the zoom view and shows the plus button, which opens
     * AddPersonFragment. Before that it writes a backup named for the three people it held.
     */
    @Test
    public void clearTreeBacksUpAndShowsEmptyTree() {
        MainActivity a = start(family());
        menu(a, R.id.clearTree);
        assertTrue(FamilyTreeUtils.getPeopleMap().isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnPlus).getVisibility());
        assertEquals(0, a.zoomView.getChildCount());
        a.findViewById(R.id.btnPlus).performClick();
        idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AddPersonFragment);
        // Exactly one backup matches, so clearing makes one file with the people count taken
        // before the clear.
        String[] files = a.getFilesDir().list((dir, name) -> name.matches("backup_\\d{14}_3_ppl\\.txt"));
        assertEquals(1, files.length);
    }

    @Test
    public void fixTreeArrangesAndUndoBringsEarlierTreeBack() throws InterruptedException {
        // C's child D sits to C's right one row down; arrange moves C over D.
        Data tree = new Data();
        // The person helper takes name, female, x, y, mom id, dad id; here G is the only one in
        // row 0.
        person(tree, "G", false, 0, 0, null, null);
        person(tree, "A", false, 0, 1, null, null);
        person(tree, "B", false, 1, 1, null, null);
        Person c = person(tree, "C", false, 2, 1, null, null);
        person(tree, "D", false, 3, 2, null, c.getId());
        MainActivity a = start(tree);
        menu(a, R.id.fixTree);
        // The job finishes later, so the test polls until the snackbar's action view exists;
        // snackbar() returns null until then.
        waitFor(() -> snackbar(a, snackbar_action) != null);
        // C moved from column 2 to column 3, over D.
        assertEquals(3, FamilyTreeUtils.getPerson(c.getId()).getX());
        assertEquals(a.getString(R.string.backup_was_created), snackbar(a, snackbar_text).getText().toString());
        // The action restores the backup made before arranging, so C goes back to column 2.
        snackbar(a, snackbar_action).performClick();
        idle();
        assertEquals(2, FamilyTreeUtils.getPerson(c.getId()).getX());
    }

    /**
     * Imports pasted text three ways: a good tree, bad text, and a tree with a newer version.
     */
    @Test
    public void importAsTextReplacesTreeRejectsBadTextAndAsksToUpdateForNewerVersion() {
        MainActivity a = start(family());
        Data other = new Data();
        person(other, "Zed", false, 0, 0, null, null);
        // Data.toString gives the tree's JSON, and the leading "Tree: " text does not stop the
        // import.
        importText(a, "Tree: " + other);
        assertEquals("Zed", cell(a, "Zed").getText().toString());

        importText(a, "not a tree");
        // Bad text shows the import error toast and leaves the tree as it was.
        assertEquals(a.getString(R.string.err_import), ShadowToast.getTextOfLatestToast());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + a.getPackageName()));
        // Gives the store intent a handler, so the snackbar's action has something to open.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(store, app("store"));
        // Version 5 is newer than the 4 that imports convert to. It is refused with a snackbar,
        // and "Zed" is still person 1.
        importText(a, "{\"version\":5}");
        assertEquals(a.getString(R.string.new_version), snackbar(a, snackbar_text).getText().toString());
        assertEquals("Zed", FamilyTreeUtils.getPerson(1L).getName());
        snackbar(a, snackbar_action).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(store.getData(), started.getData());
    }

    /**
     * Imports a file through every way it can reach the app: the picker result, a share or open
     * while running, and a cold start.
     */
    @Test
    public void importAsFileFromPickerShareLaunchAndNewIntent() throws IOException {
        MainActivity a = start(null);
        File file = write("in.json", family().toString());
        menu(a, R.id.import_file);
        // The positive button of the import dialog asks for a file. The neutral one, used by
        // importText, asks for text.
        button(BUTTON_POSITIVE);
        IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // The activity's result handling must use this same request code.
        assertEquals(214, asked.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        // A canceled result is ignored even when it carries a file URI.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(file)));
        assertTrue(FamilyTreeUtils.getPeopleMap().isEmpty());
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        assertEquals(3, FamilyTreeUtils.getPeopleMap().size());
        assertEquals("Ann", cell(a, "Ann").getText().toString());

        Data other = new Data();
        person(other, "Zed", false, 0, 0, null, null);
        // Shared text on a running screen replaces the tree.
        a.onNewIntent(sendText(other.toString()));
        idle();
        assertEquals("Zed", cell(a, "Zed").getText().toString());

        // Opening the same file again brings the three-person family back.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        idle();
        assertEquals(3, FamilyTreeUtils.getPeopleMap().size());

        // The file is rewritten with the other tree so this import can be told apart from the one
        // before it.
        write("in.json", other.toString());
        Intent sendFile = new Intent(Intent.ACTION_SEND).setType("application/json");
        // The URI comes only in ClipData, with no EXTRA_STREAM, and the file is still read.
        sendFile.setClipData(ClipData.newRawUri(null, Uri.fromFile(file)));
        a.onNewIntent(sendFile);
        idle();
        assertEquals("Zed", cell(a, "Zed").getText().toString());

        // A cold start with a VIEW intent imports instead of only loading the saved tree.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        idle();
        assertEquals("Zed", cell(opened, "Zed").getText().toString());

        // A cold start with shared text; it replaces the static tree that screen a also draws
        // from.
        MainActivity shared = Robolectric.buildActivity(MainActivity.class, sendText(family().toString())).setup().get();
        idle();
        assertEquals("Ann", cell(shared, "Ann").getText().toString());
        // The first screen's resume after its import skips the reload; a later one shows the tree.
        for (int i = 0; i < 2; i++) {
            // Goes through Instrumentation so the activity's own pause and resume callbacks run.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        }
        idle();
        assertEquals("Ann", cell(a, "Ann").getText().toString());
    }

    /** Shared text as Android hands it on: also put into ClipData, with no URI. */
    private static Intent sendText(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        send.setClipData(ClipData.newPlainText(null, text));
        return send;
    }

    /**
     * Both export forms hold the same JSON, and importing that JSON gives back the same people and
     * links.
     */
    @Test
    public void exportTextAndFileHoldTheJsonThatImportsToTheSameTree() {
        MainActivity a = start(family());
        // A snapshot taken before export, to compare with after the round trip.
        String before = links();
        menu(a, R.id.export_file);
        // Neutral exports as text, and positive exports as a file.
        button(BUTTON_NEUTRAL);
        Intent text = chosen(a);
        assertEquals("text/plain", text.getType());
        String json = text.getStringExtra(Intent.EXTRA_TEXT);
        menu(a, R.id.export_file);
        button(BUTTON_POSITIVE);
        Intent file = chosen(a);
        Uri uri = file.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's FileProvider, whose authority is the package name
        // plus ".file".
        assertEquals(a.getPackageName() + ".file", uri.getAuthority());
        // The receiver can read the content URI only with this grant.
        assertTrue((file.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Read by path: reading a content URI needs --add-opens java.base/java.io on JDK 17.
        Uri exported = Uri.fromFile(new File(a.getFilesDir(), uri.getPath().replaceFirst("^/files/", "")));
        // The file holds exactly the text that the text export sent.
        assertEquals(json, a.readUri(exported));

        menu(a, R.id.clearTree);
        // Imported into an empty tree, so the links can only come from the exported file.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, exported));
        idle();
        assertEquals(before, links());
    }

    /**
     * Share renders the tree to tree.png in the files folder and offers it through the
     * FileProvider.
     */
    @Test
    public void shareOffersPngOfTreeThroughFileProvider() throws InterruptedException {
        MainActivity a = start(family());
        menu(a, R.id.share);
        // The image is made later, so the test polls until an activity has been started.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent png = chosen(a);
        assertEquals("image/png", png.getType());
        Uri uri = png.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(a.getPackageName() + ".file", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("tree.png"));
        assertTrue(new File(a.getFilesDir(), "tree.png").length() > 0);
        // The progress dialog must be dismissed once the chooser is started.
        assertFalse(a.progressDialog.isShowing());
    }

    /**
     * The help dialog's positive button steps through the tips, wrapping at the end. The saved
     * index always holds the next tip to show.
     */
    @Test
    public void helpThenTipsStepAndWrapAndHideHowToHidesHelp() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String[] tips = context.getResources().getStringArray(R.array.tips);
        // Starting at the last tip tests the wrap: it shows index len-1, then 0, then 1, and the
        // saved index goes len-1 → 0 → 1 → 2.
        prefs.edit().putInt("TIP_INDEX", tips.length - 1).commit();
        MainActivity a = start(null);
        menu(a, R.id.help);
        assertTrue(a.helpDialog.isShowing());
        button(BUTTON_POSITIVE);
        assertEquals(FamilyTreeUtils.fromHtml(tips[tips.length - 1]).toString(), message());
        button(BUTTON_POSITIVE);
        assertEquals(FamilyTreeUtils.fromHtml(tips[0]).toString(), message());
        button(BUTTON_POSITIVE);
        assertEquals(FamilyTreeUtils.fromHtml(tips[1]).toString(), message());
        assertEquals(2, prefs.getInt("TIP_INDEX", 0));

        // With this setting on, the help item is hidden from the menu.
        prefs.edit().putBoolean("hide_how_to", true).commit();
        MainActivity b = start(null);
        b.findViewById(R.id.more).performClick();
        assertEquals(View.GONE, b.menuDialog.findViewById(R.id.help).getVisibility());
    }

    /**
     * The settings are applied to the drawn tree when the settings screen is left, not while it
     * shows.
     */
    @Test
    public void settingsApplyToTheTreeOnLeaving() {
        Data tree = new Data();
        Person ann = person(tree, "Ann Mary Lee", true, 0, 0, null, null);
        // Month 6 is July in GregorianCalendar; only the years 1900 and 1980 show in the cell.
        ann.setBorn(new GregorianCalendar(1900, 6, 1).getTimeInMillis());
        ann.setDied(new GregorianCalendar(1980, 6, 1).getTimeInMillis());
        Person bob = person(tree, "Bob", false, 1, 0, null, null);
        // This custom text takes the place of Bob's birth year, and with no death the cell shows
        // "(about 1850-)".
        bob.setBornTxt("about 1850");
        bob.setNotes("Note");
        MainActivity a = start(tree);
        menu(a, R.id.settings);
        SettingsFragment s = (SettingsFragment) a.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
        assertTrue(s.isVisible());
        for (String key : new String[]{"hide_second", "ADD_SYMBOL", "IS_BEFORE", "dates", "custom_text", "notes"}) {
            ((SwitchPreferenceCompat) s.findPreference(key)).setChecked(true);
        }
        ((SwitchPreferenceCompat) s.findPreference("color_names")).setChecked(false);
        ((SwitchPreferenceCompat) s.findPreference("hide_bar")).setChecked(false);
        ((SeekBarPreference) s.findPreference("text_size")).setValue(20);
        // Leaving settings through the back stack is what makes the tree redraw with the new
        // settings.
        a.getSupportFragmentManager().popBackStack();
        idle();
        TextView annCell = cell(a, "Ann Mary Lee");
        // With these switches the middle name is dropped, the sign comes first, and the years
        // follow the name.
        assertEquals("\u2640Ann Lee(1900-1980)", annCell.getText().toString());
        assertEquals("\u2642Bob(about 1850-)Note", cell(a, "Bob").getText().toString());
        // With name colouring off, text is black even for a woman.
        assertEquals(Color.BLACK, annCell.getCurrentTextColor());
        // The seek bar value is in sp, so it is compared after conversion to pixels.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, a.getResources().getDisplayMetrics()),
                annCell.getTextSize(), 0.01);
        assertFalse(a.hideBar);
    }

    /**
     * The "my apps" item opens the store search when something can handle it, falls back to the
     * web page, and does nothing when neither can be shown.
     */
    @Test
    public void myAppsOpensStoreSearchElseWebPageWhenSomethingCanShowIt() {
        MainActivity a = start(null);
        menu(a, R.id.my_apps);
        // Nothing resolves either intent yet, so no activity is started and nothing crashes.
        assertNull(shadowOf(a).getNextStartedActivity());
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:Example%20Developer"));
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(web, app("browser"));
        menu(a, R.id.my_apps);
        assertEquals(web.getData(), shadowOf(a).getNextStartedActivity().getData());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example%20Developer"));
        // Once both resolve, the store intent is the one started.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(market, app("store"));
        menu(a, R.id.my_apps);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(market.getData(), started.getData());
    }

    /** Backups lists only backup_*.txt files over one byte, sizes from 1 KB up in KB. */
    @Test
    public void backupListSkipsOtherAndEmptyFilesAndShowsKilobytes() throws IOException {
        // 1536 characters is 1536 / 1024 = 1.5 KB. The other files are left out: one is a single
        // byte, and one lacks the backup_ prefix.
        write("backup_big.txt", new String(new char[1536]).replace('\0', 'x'));
        write("backup_tiny.txt", "x");
        write("notes.txt", "some notes");
        MainActivity a = start(null);
        BackupsFragment f = backups(a);
        assertEquals(1, f.backups.size());
        // The title is the file name without "backup_" and ".txt".
        assertEquals("big", f.backups.get(0).getTitle());
        assertTrue(f.backups.get(0).getDescription().endsWith("     1.5 KB"));
    }

    /** A backup that does not hold a tree is not restored: the import error shows and the list stays. */
    @Test
    public void restoringUnreadableBackupShowsImportError() throws IOException {
        // Written before start, so the backups list has only this file.
        write("backup_bad.txt", "not a tree");
        MainActivity a = start(family());
        BackupsFragment f = backups(a);
        shadowOf(f.listView).performItemClick(0);
        f.restoreButton.performClick();
        idle();
        assertEquals(a.getString(R.string.err_import), ShadowToast.getTextOfLatestToast());
        // The tree keeps its three people and the screen stays open, unlike after a good restore.
        assertEquals(3, FamilyTreeUtils.getPeopleMap().size());
        assertTrue(f.isVisible());
    }

    /** An imported version-3 tree is converted too: rows come from level, highest level on top. */
    @Test
    public void importedVersion3TreeIsConverted() {
        MainActivity a = start(family());
        // Imported directly, not through the menu, with a DataCallback of the activity and null.
        a.importJson(V3, new DataCallback(a, null));
        idle();
        assertEquals(4, FamilyTreeUtils.tree.getVersion());
        assertEquals(0, FamilyTreeUtils.getPerson(1L).getY());
        assertEquals(1, FamilyTreeUtils.getPerson(2L).getY());
        assertEquals("Kid", cell(a, "Kid").getText().toString());
        // Mom had no column, and finding her slot still leaves Kid to be indexed as her child.
        assertEquals(1, FamilyTreeUtils.getChildren(FamilyTreeUtils.getPerson(1L)).size());
    }

    /**
     * Ann and Bob in row 0 and their child Cy in row 1. The three people give the "_3_ppl" backup
     * names.
     */
    private Data family() {
        Data tree = new Data();
        Person ann = person(tree, "Ann", true, 0, 0, null, null);
        Person bob = person(tree, "Bob", false, 1, 0, null, null);
        person(tree, "Cy", false, 0, 1, ann.getId(), bob.getId());
        return tree;
    }

    /** People and their links, by id. */
    private static String links() {
        // Keyed by id in a TreeMap, so the string comes out in the same order whatever the map
        // order. Columns are left out, so only names, sex, parents and rows are compared.
        TreeMap<Long, String> out = new TreeMap<>();
        for (Person p : FamilyTreeUtils.getPeopleMap().values()) {
            out.put(p.getId(), p.getName() + p.isFemale() + p.getMomId() + p.getDadId() + p.getY());
        }
        return out.toString();
    }

    private static void menu(MainActivity a, int item) {
        // Opens the more-dialog. It must be drawn before its items can be found in menuDialog.
        a.findViewById(R.id.more).performClick();
        idle();
        a.menuDialog.findViewById(item).performClick();
        idle();
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static BackupsFragment backups(MainActivity a) {
        // Returns the fragment found by tag after the menu opens it. It is null if the job did not
        // open the screen.
        menu(a, R.id.backups);
        return (BackupsFragment) a.getSupportFragmentManager().findFragmentByTag("BackupsFragment");
    }

    private static void rename(BackupsFragment f, String name) {
        f.renameButton.performClick();
        idle();
        // The rename dialog's custom view holds the name field as its first child.
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(name);
        button(BUTTON_POSITIVE);
    }

    private static void importText(MainActivity a, String text) {
        menu(a, R.id.import_file);
        // Neutral picks text entry; the text dialog then gets the field edtCustom.
        button(BUTTON_NEUTRAL);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtCustom)).setText(text);
        button(BUTTON_POSITIVE);
    }

    private static TextView snackbar(MainActivity a, int id) {
        // Snackbar views are looked up by their material ids in the decor view. This is null until
        // a snackbar is shown, which the waitFor checks depend on.
        return a.getWindow().getDecorView().findViewById(id);
    }

    /** The intent the chooser offers. */
    private static Intent chosen(MainActivity a) {
        // Takes the next started activity off the queue, so each export or share can be read only
        // once.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private File write(String name, String text) throws IOException {
        // Written into the files folder, overwriting any file with that name.
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static ResolveInfo app(String pkg) {
        // Just enough for the package manager to report a handler: an activity named pkg + ".Main"
        // in package pkg.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        return info;
    }
}

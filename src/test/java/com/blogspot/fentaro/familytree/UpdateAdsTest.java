/*
 * Tests MainActivity's update notice and self-hosted ads, the in-app update flow and the rating
 * prompt under Robolectric. Each test launches through TestSupport.start and points the activity's
 * restService at a MockWebServer through mockRest. It then moves the paused main looper on with
 * advance or waitFor. The delivered counter goes up after each Retrofit callback has run, which
 * tells a test that a response has been handled. The update tests skip the server: they hand
 * UpdateSuccessListener a FakeAppUpdateManager and drive its states directly.
 */
package com.blogspot.fentaro.familytree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.blogspot.fentaro.familytree.model.Data;
import com.blogspot.fentaro.familytree.util.RestService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.familytree.util.FamilyTreeUtils;
import app.ui.AdBannerActivity;
import app.ui.AddPersonFragment;
import app.ui.UpdateSuccessListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The update notice and own ads, the in-app update and the review prompt. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAdsTest extends TestSupport {
    /**
     * Store link prefix; targets given as bare package names are joined onto it.
     */
    private static final String STORE = "market://details?id=";
    /**
     * Base64 image bodies, decoded below into the ad files that are served or placed in the files
     * dir.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    private static final String GIF = "R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==";

    /**
     * As a rule, the server is started before each test and shut down after it.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();
    /**
     * Counts Retrofit callbacks that have finished on the main looper (see mockRest); tests wait
     * on it when a response leaves no other visible trace.
     */
    private final AtomicInteger delivered = new AtomicInteger();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void updateNoticeAndOwnAds() throws Exception {
        MainActivity activity = start(null);
        storeResolves();
        String app = context.getPackageName();
        // The response offers this code plus one, so the update notice must appear.
        int installed = context.getPackageManager().getPackageInfo(app, 0).versionCode;
        String bi = server.url("/ads/").toString();
        // Version response: bi is the server's /ads/ path and bu the store prefix. The one pa
        // entry names this app in upper case, yet the visible notice shows it still counts as this
        // app. ma pairs an image with a target package, and el pairs an image with a link.
        server.enqueue(new MockResponse().setBody("{\"v\":2,\"bi\":\"" + bi + "\",\"bu\":\"" + STORE
                + "\",\"pa\":[{\"n\":\"" + app.toUpperCase() + "\",\"c\":" + (installed + 1)
                + ",\"ma\":[\"ad1.png\",\"org.example.other\"],\"el\":[\"e.png\",\"https://example.org/e\"]}]}"));
        byte[] png = Base64.getDecoder().decode(PNG);
        // Second queued response: the body of the ad1.png download.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png)));
        // Swapped in before the looper is advanced, so the work posted at launch uses the mock
        // server.
        activity.restService = mockRest();
        advance(1234);
        waitFor(() -> activity.adType == 1);

        // The saved file holds every byte served, so the download finished.
        assertEquals(png.length, new File(activity.getFilesDir(), "ad1.png").length());
        // ma is stored as pipe-separated pairs: ad1.png becomes bi + "ad1.png" and
        // org.example.other becomes STORE + "org.example.other". el keeps its pair as sent.
        assertEquals(bi + "ad1.png|" + STORE + "org.example.other", activity.prefs.getString("ma", null));
        assertEquals("e.png|https://example.org/e", activity.prefs.getString("el", null));
        View bar = activity.findViewById(R.id.stub_update);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Update opens the store page for this app; skip then hides the bar.
        activity.findViewById(R.id.update).performClick();
        assertEquals(Uri.parse(STORE + app), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.skip).performClick();
        assertEquals(View.GONE, bar.getVisibility());

        // The AdView stub fails every request at once, so the app falls back to its own ad.
        activity.adView.loadAd(new AdRequest.Builder().build());
        View ad = activity.findViewById(R.id.myAd);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The ad view carries its target as its tag, and a click opens that target.
        assertEquals(STORE + "org.example.other", ad.getTag());
        ad.performClick();
        assertEquals(Uri.parse(STORE + "org.example.other"), shadowOf(activity).getNextStartedActivity().getData());
        // mau is removed so that the next refresh, a minute of looper time later, has to write it
        // again with the image URL of the ad shown.
        activity.prefs.edit().remove("mau").commit();
        advance(60000);
        assertEquals(bi + "ad1.png", activity.prefs.getString("mau", null));
    }

    @Test
    public void failedVersionResponseKeepsSavedAds() throws Exception {
        // Ads saved as if by an earlier run.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("ma", "a.png|x").putString("el", "b.png|y").commit();
        MainActivity activity = start(null);
        // A 500 on the version call must leave ma and el as they were.
        server.enqueue(new MockResponse().setResponseCode(500));
        activity.restService = mockRest();
        advance(1234);
        // delivered reaches 1 once the failure callback has run, so the asserts see its result.
        waitFor(() -> delivered.get() == 1);
        assertEquals("a.png|x", activity.prefs.getString("ma", null));
        assertEquals("b.png|y", activity.prefs.getString("el", null));
    }

    /** A saved GIF shows when the banner fails; an empty (interrupted) file is passed over. */
    @Test
    public void cachedGifShowsWhenBannerFailsAndEmptyFileIsSkipped() throws Exception {
        File dir = context.getFilesDir();
        // Zero bytes long; ad.gif below holds a whole image.
        new File(dir, "cut.png").createNewFile();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "ad.gif"))) {
            out.write(Base64.getDecoder().decode(GIF));
        }
        // The file name at the end of each URL is what ties it to a file in the files dir.
        String gif = "http://127.0.0.1:9/ad.gif";
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("ma", "http://127.0.0.1:9/cut.png|" + STORE + "a.b.c|" + gif + "|" + STORE + "d.e.f")
                .putString("mau", gif).putString("mago", STORE + "d.e.f").commit();
        MainActivity activity = start(null);
        // The version call fails, so only the saved ads are there to show.
        server.enqueue(new MockResponse().setResponseCode(404));
        activity.restService = mockRest();
        advance(1234);
        waitFor(() -> delivered.get() == 1);

        // adType 2 goes with the GIF: the GIF view and text are shown, and the static image view
        // stays invisible.
        assertEquals(2, activity.adType);
        assertEquals(View.VISIBLE, activity.adGif.getVisibility());
        assertEquals(View.VISIBLE, activity.adText.getVisibility());
        assertEquals(View.INVISIBLE, activity.adImage.getVisibility());
        // A click on the GIF opens the target paired with it.
        activity.adGif.performClick();
        assertEquals(Uri.parse(STORE + "d.e.f"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void adPairsSkipInstalledAppsAndUnpairedEntries() throws Exception {
        MainActivity activity = start(null);
        // Makes com.installed.app known to the shadow package manager.
        install("com.installed.app");
        // Only b.gif and d.png exist on disk; a.png and c.png do not.
        new File(activity.getFilesDir(), "b.gif").createNewFile();
        new File(activity.getFilesDir(), "d.png").createNewFile();
        String full = "https://play.google.com/store/apps/details?id=org.other";
        List<String> ads = new ArrayList<>();
        // The array is read as image and target pairs. Only the pairs whose image is on disk are
        // kept: b.gif keeps its full store URL as given, and d.png is joined onto the base URL
        // with org.missing joined onto STORE. e.png has no target.
        AdBannerActivity.downloadAds(activity, new String[]{"a.png", "com.installed.app",
                        "http://127.0.0.1:9/b.gif", full, "c.png", "https://example.org/page",
                        "d.png", "org.missing", "e.png"}, false, "http://127.0.0.1:9/", STORE,
                new WeakReference<>(context.getPackageManager()), ads);
        assertEquals(Arrays.asList("http://127.0.0.1:9/b.gif", full,
                "http://127.0.0.1:9/d.png", STORE + "org.missing"), ads);

        // A download cut off partway keeps no file and refreshes no ad.
        server.enqueue(new MockResponse().setBody(new Buffer().write(Base64.getDecoder().decode(PNG)))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        activity.restService = mockRest();
        // This time the image is fetched from the mock server, with no package manager and no
        // output list.
        AdBannerActivity.downloadAds(activity, new String[]{"cut.png", "org.cut"}, true, server.url("/").toString(),
                STORE, null, null);
        // The callback still runs once after the drop, so delivered reaches 1.
        waitFor(() -> delivered.get() == 1);
        assertFalse(new File(activity.getFilesDir(), "cut.png").exists());
        assertEquals(0, activity.adType);

        activity.adTargets = new ArrayList<>();
        // From a, b, null, d, e only a and b, the entries before the null, are kept.
        AdBannerActivity.addAdTargets(activity, new String[]{"a", "b", null, "d", "e"});
        assertEquals(Arrays.asList("a", "b"), activity.adTargets);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void flexibleUpdateRestartCompletesIt() {
        MainActivity activity = start(null);
        FakeAppUpdateManager fake = new FakeAppUpdateManager(activity);
        // Offers a flexible update; the listener must answer the info with the confirmation
        // dialog.
        fake.setUpdateAvailable(99, AppUpdateType.FLEXIBLE);
        fake.getAppUpdateInfo().addOnSuccessListener(new UpdateSuccessListener(activity, fake));
        idle();
        assertTrue(fake.isConfirmationDialogVisible());
        // Takes the fake through accept, download start and completion. The app then shows a
        // snackbar, and its action completes the update, which the install splash confirms.
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        idle();
        View root = activity.getWindow().getDecorView();
        TextView text = root.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.update_downloaded), text.getText().toString());
        root.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertTrue(fake.isInstallSplashScreenVisible());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void onlyImmediateAllowedStartsImmediateFlow() {
        MainActivity activity = start(null);
        FakeAppUpdateManager fake = new FakeAppUpdateManager(activity);
        // With only IMMEDIATE allowed, the listener starts the immediate flow and no flexible
        // confirmation appears.
        fake.setUpdateAvailable(99, AppUpdateType.IMMEDIATE);
        fake.getAppUpdateInfo().addOnSuccessListener(new UpdateSuccessListener(activity, fake));
        idle();
        assertTrue(fake.isImmediateFlowVisible());
        assertFalse(fake.isConfirmationDialogVisible());
    }

    @Test
    public void reviewPromptAfterEighthPersonOnce() {
        Data tree = new Data();
        // Seven people are stored, so the next one added is the eighth.
        for (int i = 0; i < 7; i++) {
            person(tree, "P" + i, i % 2 == 0, i, 0, null, null);
        }
        MainActivity activity = start(tree);
        // Any version request gets a 404, so the check changes nothing here.
        server.enqueue(new MockResponse().setResponseCode(404));
        activity.restService = mockRest();
        storeResolves();
        addPerson(activity, "Eve Eight");
        assertEquals(8, FamilyTreeUtils.getPeopleMap().size());
        // The prompt is not shown at once after the eighth person.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        addPerson(activity, "Nino Nine"); // within the 5 s
        // Once 5 s have passed, one prompt shows, even though a ninth person was added meanwhile.
        advance(5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse(STORE + context.getPackageName()),
                shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(activity.prefs.getBoolean("ASK_FOR_RATE", true));

        // With ASK_FOR_RATE false, a tenth person brings no second prompt, so only one AlertDialog
        // has ever been shown.
        addPerson(activity, "Tia Ten");
        advance(5000);
        assertEquals(10, FamilyTreeUtils.getPeopleMap().size());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
    }

    private void addPerson(MainActivity activity, String name) {
        // Opens the add-person form, types the name and taps txtRight to save; each idle lets the
        // fragment attach and the save finish.
        activity.showFragment(new AddPersonFragment(), null, null, null);
        idle();
        ((EditText) activity.findViewById(R.id.edtName)).setText(name);
        activity.findViewById(R.id.txtRight).performClick();
        idle();
    }

    /** Retrofit answers on the main thread on a device; on the JVM it has to be told so. */
    private RestService mockRest() {
        Handler main = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder().baseUrl(server.url("/"))
                .callbackExecutor(r -> main.post(() -> {
                    r.run();
                    delivered.incrementAndGet();
                }))
                .addConverterFactory(GsonConverterFactory.create()).build().create(RestService.class);
    }

    private void storeResolves() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        // Gives the store link for this app a resolvable activity, so starting it is recorded and
        // a query for a handler finds one.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(STORE + context.getPackageName())), info);
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        // Adds an enabled package to the shadow package manager, so lookups for it succeed.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static void advance(long ms) {
        // Runs the main looper's tasks that fall due within ms of fake time, moving its clock
        // forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

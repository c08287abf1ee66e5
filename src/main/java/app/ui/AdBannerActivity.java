/*
 * Pairs a mobile ads banner with the app's own image or GIF ads, which are cached as files in
 * internal storage and rotated every 60 seconds while shown. Own ads live in flat lists of (image
 * URL, link) pairs. downloadAds fetches missing images through the REST service and FileWriteTask,
 * showNextAd picks a cached pair, and tryShowCachedAd puts it into adImage or adGif with the link
 * as the view's tag, which openAdLink opens on click. The pair last shown is kept in shared
 * preferences under "mau" and "mago". Lifecycle callbacks pause and resume the banner and cancel
 * or restart the refresh timer kept in refreshHandler, refreshScheduled and paused.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.blogspot.fentaro.familytree.R;
import com.blogspot.fentaro.familytree.ui.GifView;
import com.blogspot.fentaro.familytree.util.RestService;
import com.google.android.gms.ads.AdView;

import app.familytree.util.FamilyTreeUtils;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AdBannerActivity extends BaseActivity {

    public AdView adView;
    public ImageView adImage;
    public GifView adGif;
    public View adText;
    public SharedPreferences prefs;
    /**
     * Flat list of (image URL, link) pairs: each even index holds an image URL and the next index
     * its link.
     */
    public List<String> adPaths;
    /**
     * Flat (ad, link) list filled by addAdTargets; a pair is added only when both entries are
     * non-null.
     */
    public List<String> adTargets;
    public RestService restService;
    public Handler refreshHandler;
    /**
     * True while refreshTask is posted, so scheduleRefresh never posts it twice; cleared in
     * onPause and before each re-post.
     */
    public boolean refreshScheduled;
    public boolean paused = false;
    /**
     * Kind of own ad last filled by tryShowCachedAd: 0 none yet, 1 image in adImage, 2 GIF in
     * adGif; BannerAdListener uses it to pick a fallback.
     */
    public int adType = 0;

    public boolean adLoaded;
    public View adContainer;
    public View updateStub;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        setupDisplayMetrics();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Restarts the rotation that onPause cancelled; the posted task checks paused only when it
        // runs 60 seconds later, so clearing paused afterwards is enough.
        scheduleRefresh();
        paused = false;
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            onMenuKey();
            // Consuming the menu key stops its default handling; subclasses react through
            // onMenuKey, since this method is final.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        paused = true;
        if (adView != null) {
            adView.pause();
        }
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshTask);
        }
        // Dropping the pending task and clearing the flag lets the next scheduleRefresh post a
        // fresh one.
        refreshScheduled = false;
        super.onPause();
    }

    public final Runnable refreshTask = new Runnable() {
        @Override
        public final void run() {
            // Each run shows another cached ad, then clears the flag so scheduleRefresh can post
            // the next run; a finishing or paused activity ends the cycle.
            if (!isFinishing() && !paused) {
                showNextAd();
                refreshScheduled = false;
                scheduleRefresh();
            }
        }
    };

    // Collects non-null (ad, link) pairs into adTargets
    public static void addAdTargets(AdBannerActivity activity, String[] pairs) {
        if (pairs != null) {
            // Pairs are read two at a time; a trailing odd element and any pair with a null are
            // skipped, e.g. [a, x, b, null, c] adds only a and x.
            for (int index = 0; index < pairs.length; index += 2) {
                String first = pairs[index];
                int secondIndex = index + 1;
                if (secondIndex < pairs.length) {
                    String second = pairs[secondIndex];
                    if (first != null && second != null) {
                        activity.adTargets.add(first);
                        activity.adTargets.add(second);
                    }
                }
            }
        }
    }

    // Opens the link stored in the tag of a clicked own ad
    public static void openAdLink(AdBannerActivity activity, View view) {
        if (!activity.isFinishing() && view != null && view.getTag() instanceof String) {
            String link = (String) view.getTag();
            // Links shorter than ten characters are ignored, and a failure to start the viewer,
            // such as no app handling the URI, is swallowed.
            if (link != null && link.length() >= 10) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    activity.startActivity(intent);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    // Downloads the images of (image, link) pairs whose app is not installed and records them in adList
    public static void downloadAds(AdBannerActivity activity, String[] pairs, boolean force, String adBaseUrl, String linkBaseUrl,
                                   WeakReference<PackageManager> packageManagerRef, List<String> adList) {
        if (pairs != null) {
            if (adList == null) {
                adList = new ArrayList<>();
            }
            for (int index = 0; index < pairs.length; index += 2) {
                String adUrl = pairs[index];
                int linkIndex = index + 1;
                if (linkIndex < pairs.length) {
                    String appId = pairs[linkIndex];
                    if (adUrl != null && appId != null) {
                        // A value shorter than eight characters or not starting with "http" in any
                        // case counts as relative and gets the base prefix, e.g. "b.png" becomes
                        // adBaseUrl + "b.png".
                        if ((adUrl.length() < 8 || !adUrl.toLowerCase().startsWith("http")) && adBaseUrl != null) {
                            adUrl = adBaseUrl.concat(adUrl);
                        }
                        String adLink;
                        // A relative link keeps the raw value as the app id; a full URL is kept as
                        // the link, and its "id" query parameter becomes the app id to look up.
                        if ((appId.length() < 8 || !appId.toLowerCase().startsWith("http")) && linkBaseUrl != null) {
                            adLink = linkBaseUrl.concat(appId);
                        } else {
                            String idParameter = Uri.parse(appId).getQueryParameter("id");
                            adLink = appId;
                            appId = idParameter;
                        }
                        boolean isLast = true;
                        // With a package manager, pairs whose app is installed and enabled, or
                        // that have no app id, are skipped and not recorded; without one, every
                        // pair is kept.
                        if (packageManagerRef != null && packageManagerRef.get() != null) {
                            PackageManager manager = packageManagerRef.get();
                            boolean installed;
                            if (appId != null && appId.length() >= 1) {
                                installed = false;
                                try {
                                    installed = manager.getApplicationInfo(appId, 0).enabled;
                                } catch (Exception ignored) {
                                }
                            } else {
                                installed = true;
                            }
                            if (installed) {
                                continue;
                            }
                        }
                        // isLast holds only for the final pair of the array, e.g. index 4 of six
                        // entries; only that pair's refresh redraws the ad.
                        if (index + 2 != pairs.length) {
                            isLast = false;
                        }
                        // The cache file name is guessed from the image URL, the same way
                        // tryShowCachedAd finds it later.
                        String fileName = URLUtil.guessFileName(adUrl, null, null);
                        File localFile = new File(activity.getFilesDir(), fileName);
                        // An existing file is fetched again only when force is set; the write runs
                        // on a background task, and the refresh runs only after it succeeds.
                        if (force || !localFile.exists()) {
                            DeferredAdRefresh refresh = new DeferredAdRefresh(activity, isLast);
                            if (adUrl != null) {
                                if (activity.restService == null) {
                                    activity.createRestService();
                                }
                                activity.restService.downloadFileWithDynamicUrlAsync(adUrl).enqueue(new FileDownloadCallback(localFile, refresh));
                            }
                        }
                        // The pair is recorded whether or not a download was started.
                        adList.add(adUrl);
                        adList.add(adLink);
                    }
                }
            }
        }
    }

    public final void scheduleRefresh() {
        if (refreshScheduled) return;
        // Rotation runs only while one of the own ad views is visible; otherwise nothing is posted
        // and refreshScheduled stays false.
        if ((adImage == null || adImage.getVisibility() != View.VISIBLE)
                && (adGif == null || adGif.getVisibility() != View.VISIBLE)) {
            return;
        }
        if (refreshHandler == null) refreshHandler = new Handler();
        refreshHandler.postDelayed(refreshTask, 60000L);
        refreshScheduled = true;
    }

    // Called when the menu key is pressed; subclasses override it
    public void onMenuKey() {
    }

    public void setupDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen density and the ad height in pixels are kept in static fields of FamilyTreeUtils
        // for use elsewhere.
        FamilyTreeUtils.scale = metrics.density;
        Resources resources = getResources();
        FamilyTreeUtils.spacing = resources.getDimensionPixelSize(R.dimen.ad_height);
    }

    public final void createRestService() {
        restService = new Retrofit.Builder().baseUrl("https://raw.githubusercontent.com").addConverterFactory(GsonConverterFactory.create()).build().create(RestService.class);
    }

    public final void showNextAd() {
        // prefs and adPaths are read without null checks, so both must be set first, as
        // AdSetupRunnable does before its first call.
        if (isFinishing() || (adImage == null && adGif == null) || getFilesDir() == null) return;

        String lastAd = prefs.getString("mau", "");
        Random random = new Random();
        // adCount is one more than the number of pairs, so the random start can fall past the end;
        // six entries give starts 0, 2, 4 or 6, and 6 tries nothing that round.
        int adCount = adPaths.size() / 2 + 1;

        // Up to nine rounds, each walking forward pair by pair from a random start until a cached
        // pair displays.
        for (int index = 0; index < 9; index++) {
            for (int currentAdIndex = random.nextInt(adCount) * 2; currentAdIndex < adPaths.size(); currentAdIndex += 2) {
                if (adPaths.size() <= currentAdIndex + 1) break;
                String currentAd = adPaths.get(currentAdIndex);
                // The ad shown last is skipped unless the list has at most three entries, i.e. one
                // complete pair, where a repeat is the only choice.
                if (adPaths.size() <= 3 || currentAd == null || !currentAd.equals(lastAd)) {
                    if (tryShowCachedAd(currentAd, adPaths.get(currentAdIndex + 1))) {
                        // Storing the shown pair lets the next call avoid it and fall back to it.
                        prefs.edit().putString("mau", currentAd).putString("mago", adPaths.get(currentAdIndex + 1)).apply();
                        return;
                    }
                }
            }
        }

        // If no other pair could be shown, the stored previous pair is shown again; its result is
        // ignored.
        tryShowCachedAd(lastAd, prefs.getString("mago", ""));
    }

    public final boolean tryShowCachedAd(final String adUrl, final String linkUrl) {
        if (adUrl == null || adUrl.length() < 1 || linkUrl == null || linkUrl.length() < 1) return false;

        String filename = URLUtil.guessFileName(adUrl, null, null);
        if (filename.length() < 1) return false;

        File localFile = new File(getFilesDir(), filename);
        // Only a non-empty cached file counts; a missing or still empty download makes the caller
        // try another pair.
        if (!localFile.isFile() || !localFile.exists() || localFile.length() < 1) return false;

        String name = localFile.getName();
        if (name == null) return false;
        name = name.toLowerCase();

        // The extension picks the view: .png or .jpg go to adImage, .gif to adGif, and anything
        // else fails; visibility is left to the caller, and the tag carries the link that
        // openAdLink opens.
        if (adImage != null && (name.endsWith(".png") || name.endsWith(".jpg"))) {
            adImage.setImageURI(Uri.fromFile(localFile));
            adImage.setTag(linkUrl);
            adType = 1;
            return true;
        } else if (null != adGif && name.endsWith(".gif")) {
            adGif.setGifFile(localFile);
            adGif.setTag(linkUrl);
            adType = 2;
            return true;
        }
        return false;
    }

    public final void rateApp() {
        if (isFinishing()) return;

        String packageName = getPackageName();
        if (packageName == null || packageName.length() < 1) return;

        // The market URI is tried first; if no app handles it, the same intent is retargeted to
        // the web store page, and if that has no handler either, nothing happens.
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        if (rateIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(rateIntent);
            return;
        }

        String googleStoreUrl = "https://play.google.com/store/apps/details?id=" + packageName;
        rateIntent.setData(Uri.parse(googleStoreUrl));
        if (rateIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(rateIntent);
        }
    }

    /**
     * Copies a response body into a file off the main thread and, on success, runs the callback on
     * the main thread; all three are held weakly, so a collected one yields false or no callback.
     */
    public static final class FileWriteTask extends AsyncTask<Void, Void, Boolean> {

        public final WeakReference<File> file;
        public final WeakReference<ResponseBody> body;
        public final WeakReference<Runnable> callback;

        public FileWriteTask(File file, ResponseBody body, Runnable callback) {
            super();
            this.file = new WeakReference<File>(file);
            this.body = new WeakReference<ResponseBody>(body);
            this.callback = new WeakReference<Runnable>(callback);
        }

        @Override
        public final Boolean doInBackground(Void... params) {
            File fileRef = file.get();
            ResponseBody responseBody = body.get();

            if (fileRef != null && responseBody != null) {
                try {
                    InputStream inputStream = null;
                    OutputStream outputStream = null;

                    try {
                        // Copies in 4 KB chunks until read returns -1 at end of stream.
                        byte[] buffer = new byte[4096];

                        inputStream = responseBody.byteStream();
                        outputStream = new FileOutputStream(fileRef);

                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }

                            outputStream.write(buffer, 0, read);
                        }

                        outputStream.flush();
                    } catch (Exception ex) {
                        // A failed copy reports false and leaves no partial file to be reused
                        fileRef.delete();
                        return false;
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }

                    return true;
                } catch (Exception ex) {
                    // Reached when closing a stream throws; the task then reports false even if
                    // the copy finished.
                    return false;
                }
            }

            return false;
        }

        @Override
        public final void onPostExecute(Boolean result) {
            if (result != null && result && callback != null && callback.get() != null) {
                callback.get().run();
            }
        }
    }
}

/*
 * Handles the server's Result from a Retrofit call by refreshing the activity's ad lists and, for
 * a matching package entry, possibly showing an update prompt. onResponse compares the server
 * versionId with the stored one, rebuilds adPaths and adTargets from the global pairs, and then
 * adds the pairs of the entry whose package name matches this app. Finally it stores both lists,
 * joined with bars, under the keys ma and el. AdBannerActivity's static downloadAds and
 * addAdTargets receive the activity and its lists. Failed calls are ignored.
 */
package app.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import app.familytree.util.FamilyTreeUtils;

import com.blogspot.fentaro.familytree.R;
import com.blogspot.fentaro.familytree.model.PerApp;
import com.blogspot.fentaro.familytree.model.Result;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class UpdateCheckCallback implements Callback<Result> {

    /**
     * Held weakly, so get() can return null once the manager has been collected.
     */
    public final WeakReference<PackageManager> packageManagerRef;
    public final AdBannerActivity activity;

    public UpdateCheckCallback(AdBannerActivity activity, WeakReference<PackageManager> packageManagerRef) {
        this.activity = activity;
        this.packageManagerRef = packageManagerRef;
    }

    @Override
    public final void onResponse(Call<Result> call, Response<Result> response) {
        if (response == null || !response.isSuccessful()) {
            return;
        }
        Result result = response.body();
        if (result == null) {
            return;
        }
        // 1 is the default when nothing is stored. A differing server version makes downloadAds
        // refresh its files.
        long oldIdVal = activity.prefs.getLong("versionId", 1);
        boolean updateAds = result.getVersionId() != null && result.getVersionId() != oldIdVal;
        if (updateAds) {
            // Storing the new id means the next response with the same id gives updateAds false.
            activity.prefs.edit().putLong("versionId", result.getVersionId()).apply();
        }
        String adBaseUrl = result.getAdBaseUrl();
        String linkBaseUrl = result.getLinkBaseUrl();
        // Both lists start empty on each response, so entries from earlier responses are dropped
        // before this response's pairs are added.
        activity.adPaths = new ArrayList<>();
        activity.adTargets = new ArrayList<>();
        AdBannerActivity.downloadAds(activity, result.getAdPairs(), updateAds, adBaseUrl, linkBaseUrl,
                packageManagerRef, activity.adPaths);
        AdBannerActivity.addAdTargets(activity, result.getTargetPairs());
        String appName = activity.getPackageName();
        // Only the first entry whose package name equals this app's, ignoring case, is used; the
        // loop breaks after handling it.
        if (appName != null && appName.length() > 0) {
            PerApp perApp = null;
            PerApp[] perAppList = result.getApps();
            if (perAppList != null) {
                for (int i = 0; i < perAppList.length; i++) {
                    if (perAppList[i] == null || !appName.equalsIgnoreCase(perAppList[i].getPackageName())) {
                        continue;
                    }
                    perApp = perAppList[i];
                    PackageManager packageManager = packageManagerRef.get();
                    if (!activity.isFinishing()) {
                        try {
                            PackageInfo packageInfo = packageManager.getPackageInfo(appName, 0);
                            // The prompt is shown only when the entry's versionCode is greater
                            // than the installed one; for example 42 against 41 shows it, while 41
                            // against 41 does not.
                            if (packageInfo != null && perApp.getVersionCode() != null &&
                                    perApp.getVersionCode().compareTo(BigInteger.valueOf(packageInfo.versionCode)) > 0) {
                                // The inner catch keeps a failure in view setup from reaching the
                                // outer one; in either case the exception is dropped and adLoaded
                                // is still set below.
                                try {
                                    if (activity.updateStub != null) {
                                        activity.updateStub.setVisibility(View.VISIBLE);
                                    }
                                    // The skip button hides its parent, while the update button
                                    // calls rateApp through UpdateClickListener.
                                    activity.findViewById(R.id.skip)
                                            .setOnClickListener(new HideParentClickListener());
                                    View btUpdate = activity.findViewById(R.id.update);
                                    if (btUpdate != null) {
                                        btUpdate.setOnClickListener(new UpdateClickListener(activity));
                                        FamilyTreeUtils.hideKeyboardFromView(btUpdate);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        // adLoaded is true only when the entry's flag is 1, and it is set only while the
                        // activity is not finishing.
                        activity.adLoaded = perApp.getAdLoaded() != null && perApp.getAdLoaded() == 1;
                    }
                    // The per-app pairs are added after the global ones, even when the activity is
                    // finishing.
                    AdBannerActivity.downloadAds(activity, perApp.getAdPairs(), updateAds, adBaseUrl, linkBaseUrl,
                            packageManagerRef, activity.adPaths);
                    AdBannerActivity.addAdTargets(activity, perApp.getTargetPairs());
                    break;
                }
            }
        }
        // Runs whether or not a matching entry was found, so the stored values reflect this
        // response's global and per-app pairs.
        activity.prefs.edit().putString("ma",
                FamilyTreeUtils.joinWithBar(activity.adPaths)).putString("el",
                FamilyTreeUtils.joinWithBar(activity.adTargets)).apply();
    }

    @Override
    public final void onFailure(Call<Result> call, Throwable t) {
    }
}

/*
 * Performs an activity's ad setup in one pass. It enqueues a version check whose answer goes to
 * UpdateCheckCallback, makes sure prefs exists, and initializes the mobile ads SDK. It then wires
 * the own ad views to click listeners, restores the saved ad pairs and shows one, loads the banner
 * with BannerAdListener attached, and asks the app update manager for update info. The steps share
 * state only through public fields of AdBannerActivity.
 */
package app.ui;

import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import com.blogspot.fentaro.familytree.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public final class AdSetupRunnable implements Runnable {
    public final AdBannerActivity activity;

    public AdSetupRunnable(AdBannerActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Check for updates
        if (!activity.isFinishing()) {
            if (activity.restService == null) {
                activity.createRestService();
            }

            WeakReference<PackageManager> packageManager = new WeakReference<PackageManager>(activity.getPackageManager());
            // The version check runs only for a live activity; the rest of the setup runs even
            // while finishing.
            activity.restService.getVersion().enqueue(new UpdateCheckCallback(activity, packageManager));
        }

        // Prepare variables
        if (activity.prefs == null) {
            activity.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        }

        // Initialize MobileAds
        MobileAds.initialize(activity, new AdInitListener());

        // Prepare myAds
        activity.adContainer = activity.findViewById(R.id.ads);
        activity.adImage = activity.findViewById(R.id.myAd);
        activity.adGif = activity.findViewById(R.id.myAdGif);
        activity.adText = activity.findViewById(R.id.myAdTxt);
        if (activity.adImage != null) {
            activity.adImage.setOnClickListener(new ImageAdClickListener(activity));
        }
        if (activity.adGif != null) {
            activity.adGif.setOnClickListener(new GifAdClickListener(activity));
        }

        if (activity.adGif != null || activity.adImage != null) {
            // Key "ma" holds the pairs joined by '|', e.g. "a.png|x|b.gif|y" becomes [a.png, x,
            // b.gif, y]; Arrays.asList returns a fixed-size list backed by the split array.
            String savedAdPaths = activity.prefs.getString("ma", null);
            if (savedAdPaths == null) {
                activity.adPaths = new ArrayList<String>();
            } else {
                activity.adPaths = Arrays.asList(savedAdPaths.split("\\|"));
            }
            // adPaths and prefs are both set at this point, as showNextAd requires.
            activity.showNextAd();
        }

        // Initialize adView
        activity.adView = activity.findViewById(R.id.adView);
        // The layout must contain R.id.adView, since the result is used without a null check.
        activity.adView.setAdListener(new BannerAdListener(activity));

        AdRequest adRequest = new AdRequest.Builder().build();
        activity.adView.loadAd(adRequest);

        // Prepare Update Stub
        activity.updateStub = activity.findViewById(R.id.stub_update);
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        // Update info arrives asynchronously and goes to UpdateSuccessListener together with the
        // manager that fetched it.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new UpdateSuccessListener(activity, appUpdateManager));
    }
}

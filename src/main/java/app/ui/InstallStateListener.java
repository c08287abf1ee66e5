/*
 * Watches the install state of a flexible in-app update and reacts only to the DOWNLOADED state;
 * all other states are ignored. On that state it shows a Snackbar on the activity's wrap view
 * whose restart action passes the same AppUpdateManager to CompleteUpdateClickListener, which
 * finishes the install.
 */
package app.ui;

import com.blogspot.fentaro.familytree.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;

public final class InstallStateListener implements InstallStateUpdatedListener {

    public final AppUpdateManager updateManager;
    public final AdBannerActivity activity;

    public InstallStateListener(AdBannerActivity activity, AppUpdateManager updateManager) {
        this.activity = activity;
        this.updateManager = updateManager;
    }

    @Override
    public final void onStateUpdate(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {

            // LENGTH_INDEFINITE keeps the bar on screen until the action is tapped or the bar is
            // dismissed.
            Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.wrap),
                    R.string.update_downloaded, Snackbar.LENGTH_INDEFINITE);

            snackbar.setAction(R.string.restart, new CompleteUpdateClickListener(updateManager));
            snackbar.setActionTextColor(-12285697);
            snackbar.show();
        }
    }
}

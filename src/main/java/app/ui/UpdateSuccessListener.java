/*
 * Receives the result of an in-app update check and, when an update is available, starts the Play
 * Core update flow for an allowed update type. For a flexible update, an InstallStateListener is
 * registered before the flow starts so that a restart prompt appears once the download finishes.
 * When no update is available, or no type is allowed, nothing happens.
 */
package app.ui;

import android.content.IntentSender;


import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public final class UpdateSuccessListener implements OnSuccessListener<AppUpdateInfo> {

    public final AppUpdateManager updateManager;
    public final AdBannerActivity activity;

    public UpdateSuccessListener(AdBannerActivity activity, AppUpdateManager updateManager) {
        this.activity = activity;
        this.updateManager = updateManager;
    }

    @Override
    public final void onSuccess(AppUpdateInfo updateInfo) {
        boolean isUpdateAvailable =
                updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
        if (isUpdateAvailable) {
            // Prefer a flexible update, fall back to an immediate one
            int updateMode = -1;
            if (updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                updateMode = AppUpdateType.FLEXIBLE;
            } else if (updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                updateMode = AppUpdateType.IMMEDIATE;
            }
            // updateMode stays -1 when neither type is allowed, which skips the flow.
            if (updateMode >= 0) {
                if (updateMode == AppUpdateType.FLEXIBLE) {
                    updateManager.registerListener(new InstallStateListener(activity, updateManager));
                }
                // A SendIntentException from starting the flow is dropped, so the app carries on
                // without updating.
                try {
                    updateManager.startUpdateFlowForResult(updateInfo, updateMode,
                            activity, 187);
                } catch (IntentSender.SendIntentException ignored) {
                }
            }
        }
    }
}

/*
 * Click handler that calls completeUpdate on the given AppUpdateManager, which installs a
 * downloaded flexible update and restarts the app.
 */
package app.ui;

import android.view.View;

import com.google.android.play.core.appupdate.AppUpdateManager;

public final class CompleteUpdateClickListener implements View.OnClickListener {

    public final AppUpdateManager updateManager;

    public CompleteUpdateClickListener(AppUpdateManager updateManager) {
        this.updateManager = updateManager;
    }

    @Override
    public final void onClick(View v) {
        updateManager.completeUpdate();
    }
}

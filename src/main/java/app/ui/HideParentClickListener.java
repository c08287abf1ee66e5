/*
 * Hides the clicked view's parent view; a view with no parent is left alone.
 */
package app.ui;

import android.view.View;

public final class HideParentClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View aView) {
        if (aView.getParent() == null) {
            return;
        }
        ((View) aView.getParent()).setVisibility(View.GONE);
    }
}

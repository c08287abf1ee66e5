/*
 * Reacts when the area holding the tree changes size, and resizes the ZoomLL to match. It sets the
 * minimum size, scales the layout params by the current zoom, puts back the pan offset, and
 * schedules a layout.
 */
package handlers;

import android.view.View;
import android.view.ViewGroup;

import app.familytree.util.FamilyTreeUtils;

import com.blogspot.fentaro.familytree.MainActivity;
import com.blogspot.fentaro.familytree.widget.ZoomLL;

/**
 * Keeps the tree view's minimum size equal to the visible area (less the spacing it is shifted
 * down by) and its size at minimum times scale, never below the minimum, and places the view at
 * its offset.
 */
public final class AreaLayoutListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;

    public AreaLayoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        final int width = right - left;
        final int height = bottom - top;
        // Only a change of width or height matters; a pure move would leave every value below the
        // same.
        if (width == oldRight - oldLeft && height == oldBottom - oldTop) {
            return;
        }
        final ZoomLL zoomView = activity.zoomView;
        zoomView.minWidth = width;
        // e.g. a 1080x1600 area with spacing 40 gives a minimum of 1080x1560.
        zoomView.minHeight = height - FamilyTreeUtils.spacing;
        // params is changed in place and takes effect at the next layout.
        final ViewGroup.LayoutParams params = zoomView.getLayoutParams();
        // Scaled by zoom but never below the minimum: with scaleX 0.5 the width stays 1080, and
        // with 2 it becomes 2160.
        params.width = Math.max(zoomView.minWidth, (int) (zoomView.minWidth * zoomView.scaleX));
        params.height = Math.max(zoomView.minHeight, (int) (zoomView.minHeight * zoomView.scaleY));
        // setX and setY move the view without a layout, so the pan offset survives the resize.
        zoomView.setX(zoomView.offsetX);
        zoomView.setY(zoomView.offsetY);
        // A layout request made during a layout pass is deferred, so it is posted instead.
        v.post(new Runnable() {
            @Override
            public void run() {
                zoomView.requestLayout();
            }
        });
    }
}

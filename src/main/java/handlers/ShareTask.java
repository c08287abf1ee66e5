/*
 * Runnable that snapshots the tree view for sharing. It must run off the UI thread, and it ends by
 * posting back to that thread.
 */
package handlers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import com.blogspot.fentaro.familytree.MainActivity;
import com.blogspot.fentaro.familytree.R;
import com.blogspot.fentaro.familytree.widget.ZoomLL;

/**
 * Runs off the UI thread: draws the tree view into a PNG, then on the UI thread closes the
 * progress dialog and shares the image when it was saved.
 */
public final class ShareTask implements Runnable {
    public final MainActivity activity;

    public ShareTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        final ZoomLL zoomView = activity.zoomView;
        Uri saved = null;
        // A view that has not been laid out has zero size, and createBitmap would throw on it. In
        // that case nothing is saved, but the progress dialog still closes.
        if (zoomView.getWidth() > 0 && zoomView.getHeight() > 0) {
            // ARGB_8888 at the full view size costs 4 bytes a pixel; e.g. 2000x1500 takes 12 MB.
            final Bitmap bitmap = Bitmap.createBitmap(zoomView.getWidth(), zoomView.getHeight(), Bitmap.Config.ARGB_8888);
            zoomView.draw(new Canvas(bitmap));
            // saveBitmap recycles the bitmap.
            saved = activity.saveBitmap(bitmap);
        }
        // Copied into a final local so the inner Runnable can capture it.
        final Uri uri = saved;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closed on every path, even when nothing was saved.
                activity.showProgress(false, false);
                if (uri == null) {
                    return;
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // The app that receives the intent gets read access to the image URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
            }
        });
    }
}

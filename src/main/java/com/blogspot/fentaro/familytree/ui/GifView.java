/*
 * Custom view that decodes a GIF into a Movie and reports the Movie's size for wrap_content. On
 * every draw it picks the frame from the time since the file was set, then invalidates itself so
 * the animation loops. setGifFile resets that clock and requests both a new layout and a redraw.
 */
package com.blogspot.fentaro.familytree.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

/**
 * Plays a GIF file with Movie, scaled to fit the view. Without a decodable file it draws nothing.
 */
public final class GifView extends View {
    public Movie movie;
    /**
     * uptimeMillis at the moment the current file was set; frame times are measured from it.
     */
    public long start;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifFile(File file) {
        // A null file or a file that cannot be decoded leaves movie null. The view then measures 0
        // by 0 and draws nothing.
        movie = file == null ? null : Movie.decodeFile(file.getAbsolutePath());
        start = SystemClock.uptimeMillis();
        // A new GIF can change the measured size, so a layout is requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With wrap_content the GIF's own size is asked for.
        int width = movie == null ? 0 : movie.width();
        int height = movie == null ? 0 : movie.height();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero width or height would make the scale below infinite.
        if (movie == null || movie.width() < 1 || movie.height() < 1) {
            return;
        }
        int duration = movie.duration();
        // Elapsed time wraps modulo the duration; e.g. 2500 ms into a 1000 ms GIF shows time 500.
        // A zero duration stays at frame time 0.
        movie.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - start) % duration) : 0);
        // The smaller ratio fits the whole GIF; e.g. a 100x50 GIF in a 300x300 view scales by 3.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        // save and restore keep the scale from reaching later drawing on this canvas.
        canvas.save();
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // The next frame is drawn on the next pass.
        invalidate();
    }
}

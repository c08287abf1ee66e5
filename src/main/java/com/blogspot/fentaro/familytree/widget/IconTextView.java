/*
 * A TextView that draws its text in a font loaded once from the app's assets and shared by every
 * instance, kept to one centered line.
 */
package com.blogspot.fentaro.familytree.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class IconTextView extends TextView {

    /**
     * Loaded lazily by the first view constructed and then reused; being public and static, other
     * code can read or replace it.
     */
    public static Typeface typeface;

    public IconTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        applyFont(context);
    }

    public IconTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        applyFont(context);
    }

    public IconTextView(final Context context) {
        super(context);

        applyFont(context);
    }

    //ic.ttf
    private void applyFont(Context context) {
        // Only the first construction reads the asset file; later views skip straight to applying
        // the cached face.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "ic.ttf");
        }

        if (typeface != null) {
            setTypeface(typeface);
        }

        setSingleLine(true);
        setMaxLines(1);
        setGravity(Gravity.CENTER);
    }
}

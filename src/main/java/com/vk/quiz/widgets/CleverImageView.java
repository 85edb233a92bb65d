/*
 * An AppCompat image view that centers its image inside its bounds and can tint it with one colour
 * by wrapping drawables in TintedDrawable. Once setImageColor stores a non-zero colour, every
 * later setImageDrawable or setImageResource is wrapped with it. A colour of 0 leaves later images
 * untinted.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.vk.quiz.helpers.TintedDrawable;

public class CleverImageView extends AppCompatImageView {
    private int tintColor = 0;

    public CleverImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public CleverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public CleverImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    /**
     * Calls super directly so the overridden setImageDrawable does not wrap the drawable a second
     * time.
     */
    public void setTintedDrawable(Drawable drawable, @ColorInt int color) {
        super.setImageDrawable(new TintedDrawable(drawable, color));
    }

    public void setTintedResource(@DrawableRes int resource, @ColorInt int color) {
        Drawable temp = ContextCompat.getDrawable(getContext(), resource);
        setTintedDrawable(temp, color);
    }

    /**
     * The colour is kept even when there is no current drawable, so the next image set picks it
     * up. If a drawable is present, it is wrapped again with the new colour, even when that colour
     * is 0.
     */
    public void setImageColor(@ColorInt int resource) {
        tintColor = resource;
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        setTintedDrawable(drawable, resource);
    }

    public void setImageColorResource(@ColorRes int resource) {
        setImageColor(ContextCompat.getColor(getContext(), resource));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (tintColor == 0) {
            super.setImageDrawable(drawable);
        } else {
            setTintedDrawable(drawable, tintColor);
        }
    }

    @Override
    public void setImageResource(int resource) {
        if (tintColor == 0) {
            super.setImageResource(resource);
        } else {
            setTintedResource(resource, tintColor);
        }
    }
}

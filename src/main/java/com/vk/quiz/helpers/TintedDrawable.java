package com.vk.quiz.helpers;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

import com.vk.quiz.Live;

/**
 * Draws a drawable filled with one colour: the wrapped drawable's shape keeps its alpha and takes
 * the given colour. The wrapped drawable is mutated, so other users of the same resource keep
 * their colours.
 */
public class TintedDrawable extends LayerDrawable {

    public TintedDrawable(@DrawableRes int resource, @ColorInt int color) {
        this(ContextCompat.getDrawable(Live.appContext, resource), color);
    }

    public TintedDrawable(Drawable drawable, @ColorInt int color) {
        super(new Drawable[]{drawable.mutate()});
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}

/*
 * Linear layout that draws its own drawable inset from each edge by four distances read from
 * attributes, separate from the view's padding and normal background. The drawable is hooked into
 * the view's state, hotspot, invalidation and jump callbacks so pressed states and ripples work on
 * it. setBackgroundResource is redirected to replace this inset drawable.
 */
package com.vk.quiz.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.vk.quiz.Ids;

public class PaddingDrawableLinearLayout extends LinearLayout {
    private Drawable background;
    private int paddingTop = 0;
    private int paddingBottom = 0;
    private int paddingLeft = 0;
    private int paddingRight = 0;

    public PaddingDrawableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // No inset drawable until attributes or setBackgroundResource supply one.
        background = null;

        readAttributes(attrs);
    }

    public PaddingDrawableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        background = null;

        readAttributes(attrs);
    }

    public PaddingDrawableLinearLayout(Context context) {
        super(context);

        background = null;
    }

    private void readAttributes(AttributeSet attrs) {
        // ViewGroups skip onDraw by default; this turns drawing on so the inset drawable appears.
        setWillNotDraw(false);

        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, Ids.Styleable.PaddingDrawableLinearLayout, 0, 0);

            try {
                background = a.getDrawable(0);
                if (background != null)
                    background.setCallback(this);

                // Attribute indices 4, 1, 3 and 2 hold the top, bottom, left and right insets.
                paddingTop = (int) a.getDimension(4, 0);
                paddingBottom = (int) a.getDimension(1, 0);

                paddingLeft = (int) a.getDimension(3, 0);
                paddingRight = (int) a.getDimension(2, 0);
            } finally {
                a.recycle();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (background != null) {
            // Bounds follow the measured size each draw: for a width of 200 with left and right
            // insets of 10, the drawable spans x 10 to 190.
            background.setBounds(paddingLeft, paddingTop, getMeasuredWidth() - paddingRight, getMeasuredHeight() - paddingBottom);
            background.draw(canvas);
        }

        // The inset drawable is painted first, so LinearLayout's own drawing and the children
        // appear on top of it.
        super.onDraw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        int[] state = getDrawableState();

        // Pressed, focused and other states reach the inset drawable, and invalidate redraws it in
        // the new state.
        if (background != null)
            background.setState(state);

        invalidate();
    }

    @SuppressLint("NewApi")
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);

        // Passing the touch point on lets a ripple start where the user touched.
        if (background != null)
            background.setHotspot(x, y);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == background;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();

        if (background != null)
            background.jumpToCurrentState();
    }

    @Override
    public void setBackgroundResource(int resId) {
        // This replaces the inset drawable, not the view's standard background.
        background = ContextCompat.getDrawable(getContext(), resId);
        background.setCallback(this);

        invalidate();
    }
}

/*
 * Clips what this LinearLayout draws in onDraw to a rounded rectangle with radius pixels per
 * corner, 28 dp by default. The clip path and its bounds are computed on the first draw from the
 * canvas clip bounds and reused on later draws. setRadius clears both so the shape is rebuilt with
 * the new radius on the next draw.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.vk.quiz.helpers.QuizUtils;

public class RoundedCornersLinearLayout extends LinearLayout {

    /**
     * Corner radius in pixels, applied to both axes.
     */
    int radius = QuizUtils.dpToPx(28);
    RectF bounds;
    Path clipPath;

    public RoundedCornersLinearLayout(Context context) {
        super(context);
        initPath();
    }

    public RoundedCornersLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPath();
    }

    public RoundedCornersLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPath();
    }

    public RoundedCornersLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPath();
    }

    private void initPath() {
        // Gives onDraw an empty path to add the rounded rect to.
        clipPath = new Path();
    }

    public void setRadius(int radius) {
        // Clearing bounds and path together makes the next onDraw rebuild the shape from the
        // then-current clip bounds.
        this.radius = radius;
        bounds = null;
        clipPath = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only null after setRadius.
        if(clipPath == null){
            clipPath = new Path();
        }

        // The rounded path is built once from the first clip bounds
        if(bounds == null){
            bounds = new RectF(canvas.getClipBounds());
            clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        }

        // Clipping comes before super.onDraw, so the layout's own drawing is cut to the rounded
        // shape.
        canvas.clipPath(clipPath);

        super.onDraw(canvas);
    }
}

/*
 * Clips the RecyclerView's own onDraw output to a rounded rectangle with radius pixels per corner,
 * 28 dp by default. Unlike the layout variants, the path starts as null and is created on the
 * first draw, then filled from the canvas clip bounds once. setRadius clears the path and bounds
 * so the next draw rebuilds them.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.vk.quiz.helpers.QuizUtils;

public class RoundedCornersRecyclerView extends RecyclerView {

    int radius = QuizUtils.dpToPx(28);
    RectF bounds;
    Path clipPath;

    public RoundedCornersRecyclerView(Context context) {
        super(context);
        initPath();
    }

    public RoundedCornersRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPath();
    }

    public RoundedCornersRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPath();
    }

    /**
     * Leaves clipPath null; onDraw creates it on the first draw.
     */
    private void initPath() {
    }

    public void setRadius(int radius) {
        this.radius = radius;
        bounds = null;
        clipPath = null;
    }


    @Override
    public void onDraw(Canvas canvas) {
        if(clipPath == null){
            clipPath = new Path();
        }
        // The rounded path is built once from the first clip bounds
        if(bounds == null){
            // Until setRadius resets it, a later change in size keeps the rectangle taken here.
            bounds = new RectF(canvas.getClipBounds());
            clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        }

        canvas.clipPath(clipPath);

        super.onDraw(canvas);
    }
}

/*
 * Clips what this layout draws in onDraw to a rounded rectangle whose corner radius is radius
 * pixels, 28 dp by default. The path is built on the first draw from the canvas clip bounds and
 * then reused; setRadius drops both the path and the bounds so the next draw rebuilds them.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.vk.quiz.helpers.QuizUtils;

public class RoundedCornersFrameLayout extends FrameLayout {

	/**
	 * Pixel value used as both the x and the y corner radius.
	 */
	int radius = QuizUtils.dpToPx(28);
	RectF bounds;
	Path clipPath;

	public RoundedCornersFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        initPath();
	}

	public RoundedCornersFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
        initPath();
	}

	public void setRadius(int radius) {
		this.radius = radius;
		bounds = null;
		clipPath = null;
	}

	private void initPath() {
		clipPath = new Path();
	}

	@Override
	protected void onDraw(Canvas canvas) {
        // Set to null by setRadius, so it is recreated here.
        if(clipPath == null){
            clipPath = new Path();
        }

        // The rounded path is built once from the first clip bounds
        if(bounds == null){
            // The kept bounds mean a resize after the first draw still clips to the old rectangle
            // until setRadius resets it.
            bounds = new RectF(canvas.getClipBounds());
            clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        }

		canvas.clipPath(clipPath);

        super.onDraw(canvas);
	}
}

/*
 * Animates a view's layout width and height linearly from start sizes to target sizes. If a
 * secondary view or listener is present, the secondary view is resized to the same values and the
 * listener is notified after each frame. setSizes must be called before the animation runs,
 * because the start sizes and deltas it stores drive every step. Without it, everything is zero
 * and the view is set to 0 by 0.
 */
package com.vk.quiz.helpers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SizeAnimation extends Animation {
    private ChangeListener listener;

    private int height;
    private int width;

    @SuppressWarnings("unused")
    public int getHeight() {
        return height;
    }

    @SuppressWarnings("unused")
    public int getWidth() {
        return width;
    }

    private View secondaryView;

    private int startHeight;
    private int startWidth;
    private int targetHeight;
    private int targetWidth;
    private int heightDelta;
    private int widthDelta;


    private View view;

    public SizeAnimation(View view) {
        this.view = view;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // interpolatedTime goes from 0 to 1; with start 100, target 300 and time 0.25 this gives
        // 100 + 200 * 0.25 = 150, and the int cast truncates any fraction.
        int newHeight = (int) (startHeight + heightDelta * interpolatedTime);
        int newWidth = (int) (startWidth + widthDelta * interpolatedTime);
        // Changing layout params alone does not resize the view; the requestLayout calls below
        // make the new size take effect.
        view.getLayoutParams().height = newHeight;
        view.getLayoutParams().width = newWidth;
        if(secondaryView != null) {
            secondaryView.getLayoutParams().height = newHeight;
            secondaryView.getLayoutParams().width = newWidth;
        }
        view.requestLayout();
        if(secondaryView != null) {
            secondaryView.requestLayout();
        }
        if(listener != null) {
            listener.onAnimationStep();
        }
    }

    public void setSizes(int startWidth, int targetWidth, int startHeight, int targetHeight) {
        this.startHeight = startHeight;
        this.targetHeight = targetHeight;
        heightDelta = this.targetHeight - this.startHeight;

        this.startWidth = startWidth;
        this.targetWidth = targetWidth;
        this.widthDelta = this.targetWidth - this.startWidth;
    }

    @Override
    public void setDuration(long durationMillis) {
        super.setDuration(durationMillis);
    }

    /**
     * Returning true tells the animation framework that the view's bounds change during the
     * animation.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }

    public interface ChangeListener {
        void onAnimationStep();
    }
}

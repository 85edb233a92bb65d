/*
 * Lottie animation view that loops forever and scales its content to fit, centered. It measures
 * square by reusing the width spec as the height spec, and tracks whether it is attached to a
 * window.
 */
package com.vk.quiz.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;

public class SquaredLottieView extends LottieAnimationView {

    public SquaredLottieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureView();
    }

    public SquaredLottieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configureView();
    }

    /**
     * Becomes true after the superclass handles attaching and false before the superclass handles
     * detaching.
     */
    private boolean attached = false;

    private void configureView() {
        // Infinite repeat makes any animation played here loop until stopped.
        setRepeatCount(ValueAnimator.INFINITE);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, widthSpec);
    }
}

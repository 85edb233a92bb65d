/*
 * Lottie animation view that loops without end and scales its content to fit centred, set up the
 * same way by all three constructors. It also records whether it is currently attached to a
 * window.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.airbnb.lottie.LottieAnimationView;

public class LottieView extends LottieAnimationView {
    private boolean attached = false;

    public LottieView(Context context) {
        super(context);

        configure();
    }

    public LottieView(Context context, AttributeSet attrs) {
        super(context, attrs);

        configure();
    }

    public LottieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        configure();
    }

    private void configure() {
        // -1 is the ValueAnimator INFINITE count, so the animation repeats indefinitely.
        setRepeatCount(-1);
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        // The flag is cleared before the parent detaches and set after the parent attaches.
        attached = false;
        super.onDetachedFromWindow();
    }
}

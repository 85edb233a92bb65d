/*
 * A View that shows a frame animation as its background. It is GONE when idle and becomes visible
 * only while the animation runs.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.vk.quiz.R;

public class CoinSpinner extends View {
    AnimationDrawable spinnerAnimation;

    public CoinSpinner(Context context) {
        super(context);
        init();
    }

    public CoinSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CoinSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setVisibility(GONE);
        setAnimationDrawable(R.drawable.coin_loader_v2);
    }

    public void setAnimationDrawable(int animationDrawable) {
        // The cast requires the resource to be an AnimationDrawable, or it throws
        // ClassCastException.
        spinnerAnimation = (AnimationDrawable) ContextCompat.getDrawable(getContext(), animationDrawable);
        setBackground(spinnerAnimation);
    }

    public void start() {
        // Guarded by isRunning, so a repeated start does not restart the animation and stop hides
        // the view only when something was running.
        if (!spinnerAnimation.isRunning()) {
            setVisibility(VISIBLE);
            spinnerAnimation.start();
        }
    }

    public void stop() {
        if (spinnerAnimation.isRunning()) {
            spinnerAnimation.stop();
            setVisibility(GONE);
        }
    }
}

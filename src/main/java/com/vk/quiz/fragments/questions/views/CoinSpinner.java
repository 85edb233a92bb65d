/*
 * A view whose background is a frame animation; startSpinning shows it and starts the animation,
 * and stopSpinning stops it and hides the view again.
 */
package com.vk.quiz.fragments.questions.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.vk.quiz.R;

public class CoinSpinner extends View {
    AnimationDrawable spinnerDrawable;

    public CoinSpinner(Context context) {
        super(context);
        initSpinner();
    }

    public CoinSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSpinner();
    }

    public CoinSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSpinner();
    }

    private void initSpinner() {
        // Starts hidden, so nothing shows until startSpinning is called.
        this.setVisibility(GONE);
        setAnimationDrawable(R.drawable.coin_loader_v2);
    }

    public void setAnimationDrawable(int resId) {
        // The cast requires resId to load as an AnimationDrawable; any other drawable type throws
        // ClassCastException.
        spinnerDrawable = (AnimationDrawable) ContextCompat.getDrawable(getContext(), resId);
        this.setBackground(spinnerDrawable);
    }

    public void startSpinning() {
        // Start and stop both check isRunning first, so repeating either call changes nothing.
        if (!spinnerDrawable.isRunning()) {
            this.setVisibility(VISIBLE);
            spinnerDrawable.start();
        }
    }

    public void stopSpinning() {
        if (spinnerDrawable.isRunning()) {
            spinnerDrawable.stop();
            this.setVisibility(GONE);
        }
    }
}

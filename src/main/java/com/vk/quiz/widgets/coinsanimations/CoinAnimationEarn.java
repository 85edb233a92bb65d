/*
 * Keeps the view fully transparent until playAnimation, which loads the coin_reveal frame
 * animation as its background, makes the view opaque and visible, and starts it.
 */
package com.vk.quiz.widgets.coinsanimations;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.vk.quiz.R;

public class CoinAnimationEarn extends View {

    public CoinAnimationEarn(Context context) {
        super(context);
        hideInitially();
    }

    public CoinAnimationEarn(Context context, AttributeSet attrs) {
        super(context, attrs);
        hideInitially();
    }

    public CoinAnimationEarn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        hideInitially();
    }

    AnimationDrawable animation;

    private void hideInitially() {
        setAlpha(0.f);
    }

    public void setAnimationDrawable(int id) {
        // The drawable must be an AnimationDrawable, or the cast fails.
        animation = (AnimationDrawable)ContextCompat.getDrawable(getContext(), id);
        setBackground(animation);
    }

    public void playAnimation() {
        // A fresh drawable is loaded on each call, so every play starts from the first frame.
        animation = null;
        setAnimationDrawable(R.drawable.coin_reveal);
        setAlpha(1.f);
        setVisibility(View.VISIBLE);
        animation.start();
    }

}

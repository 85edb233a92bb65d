/*
 * Draws one coin from a shared drawable. Its zero margins let it reach the view's edges, and its
 * depth of 20 keeps its tilt shift smaller than that of a dot of the same size.
 */
package com.vk.quiz.widgets.levitatingcoins;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.vk.quiz.Live;
import com.vk.quiz.R;

public class CoinSprite extends LevitatingSprite {
    private static final Drawable coinDrawable = ContextCompat.getDrawable(Live.appContext, R.drawable.coin_28);
    private final Drawable drawable;

    CoinSprite(int size, int startX, int startY, CleverLevitatingCoins particleView) {
        super(size, startX, startY, particleView);
        // Each sprite gets its own mutated copy from the shared constant state, so setting bounds
        // on one coin does not move the others.
        drawable = coinDrawable.getConstantState().newDrawable().mutate();
    }

    @Override
    void drawContent(Canvas canvas) {
        drawable.setBounds((int) getLeft(), (int) getTop(), (int) (getSize() + getLeft()), (int) (getSize() + getTop()));
        drawable.draw(canvas);
    }

    @Override
    int getTopMargin() {
        return 0;
    }

    @Override
    int getLeftMargin() {
        return 0;
    }

    @Override
    public float getDepth() {
        return 20;
    }
}

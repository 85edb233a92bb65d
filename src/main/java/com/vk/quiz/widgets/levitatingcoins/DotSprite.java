/*
 * Draws one small white circle at a random alpha, clamped inside the insets the parent passes in;
 * its depth of 5 makes it shift more with tilt than a coin of equal size.
 */
package com.vk.quiz.widgets.levitatingcoins;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.vk.quiz.helpers.QuizUtils;

public class DotSprite extends LevitatingSprite {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int topMargin;
    private int leftMargin;

    DotSprite(int size, int startX, int startY, CleverLevitatingCoins particleView, int topInset, int leftInset) {
        super(size, startX, startY, particleView);
        // Alpha is picked by randomInt(75, 200) on the 0–255 scale, so dots differ in brightness.
        paint.setColor(android.support.v4.graphics.ColorUtils.setAlphaComponent(Color.WHITE, QuizUtils.randomInt(75, 200)));
        this.topMargin = topInset;
        this.leftMargin = leftInset;
    }

    @Override
    void drawContent(Canvas canvas) {
        RectF oval = new RectF(getLeft(), getTop(), getSize() + getLeft(), getSize() + getTop());
        // Corner radii equal to the side of a square bound turn the rounded rect into a full
        // circle.
        canvas.drawRoundRect(oval, getSize(), getSize(), paint);
    }

    @Override
    int getTopMargin() {
        return topMargin;
    }

    @Override
    int getLeftMargin() {
        return leftMargin;
    }

    @Override
    public float getDepth() {
        return 5;
    }
}

/*
 * Holds one sprite's size, its start point and two independent displacements. The tilt
 * displacement from setVelocity is added to the start point and clamped inside the parent's
 * measured bounds minus the margins. The matrix translation from setOffset is applied to the
 * canvas by draw before the subclass paints at getLeft/getTop, so the caller must save and restore
 * the canvas around draw.
 */
package com.vk.quiz.widgets.levitatingcoins;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.vk.quiz.helpers.QuizUtils;

public abstract class LevitatingSprite {

    private final int size;
    private final int startX;
    private final Matrix matrix;

    private int startY;
    private final CleverLevitatingCoins parent;
    private float velocityX = 0, velocityY = 0;
    private int xDirection;
    private int yDirection;

    LevitatingSprite(int size, int startX, int startY, CleverLevitatingCoins particleView) {
        this.size = size;
        this.startX = startX;
        this.startY = startY;
        this.matrix = new Matrix();
        this.parent = particleView;
        // Each axis gets a random sign, so sprites bob in different directions under the same
        // animator value.
        this.xDirection = QuizUtils.randomInt(-1, 0) < 0 ? -1 : 1;
        this.yDirection = QuizUtils.randomInt(-1, 0) < 0 ? -1 : 1;
    }

    abstract int getTopMargin();

    abstract int getLeftMargin();

    public void draw(Canvas canvas) {
        canvas.concat(matrix);
        drawContent(canvas);
    }

    abstract void drawContent(Canvas canvas);

    public float getSize() {
        return size;
    }

    public float getLeft() {
        // The field startX is the start x. getLeftMargin() is only the clamping inset. With
        // parent width 400, size 40 and inset 0, left stays within [0, 360]. If the parent is too
        // narrow, the inset wins.
        return Math.max(getLeftMargin(), Math.min(getParentWidth() - getSize() - getLeftMargin(), (velocityX + startX)));
    }

    public float getTop() {
        return Math.max(getTopMargin(), Math.min(getParentHeight() - getSize() - getTopMargin(), (velocityY + startY)));
    }

    public void setVelocity(float vx, float vy) {
        this.velocityX = vx;
        this.velocityY = vy;
    }

    public float getParentWidth() {
        return parent.getMeasuredWidth();
    }

    public float getParentHeight() {
        return parent.getMeasuredHeight();
    }

    /**
     * This translation acts outside the clamp in getLeft and getTop.
     */
    public void setOffset(float x, float y) {
        this.matrix.setTranslate(x * xDirection, y * yDirection);
    }

    abstract float getDepth();
}

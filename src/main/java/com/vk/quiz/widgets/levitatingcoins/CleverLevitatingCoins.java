/*
 * Draws coins and small dots that bob in a repeating animation and shift with device tilt. On the
 * first draw after layout, spawnCoins places three coins along the width and records each coin's
 * area in slotRects. It then places eight dots, nudged off those areas. Attaching to a window
 * starts a reversing ValueAnimator that sets each sprite's matrix offset, and registers for
 * gravity events that set each sprite's displacement; detaching cancels and unregisters both.
 */
package com.vk.quiz.widgets.levitatingcoins;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;

import com.vk.quiz.Live;
import com.vk.quiz.helpers.QuizUtils;

import java.util.ArrayList;
import java.util.List;

public class CleverLevitatingCoins extends View implements SensorEventListener {
    private final int dotCount = 8;
    private final int slotCount = 3;
    private final List<LevitatingSprite> coins = new ArrayList<>();
    /**
     * One rect per coin, with its x mirrored (available width minus coin x minus size); findCoinY
     * mirrors the dot x the same way before testing against them.
     */
    private Rect[] slotRects;
    private SensorManager sensorManager;
    private int spacing = QuizUtils.dpToPxScaled(2, Live.appContext);
    /**
     * Running x cursors: each coin or dot takes the current value and the cursor then advances, so
     * sprites spread rightward from 54 dp.
     */
    private int coinOffsetX;
    private int dotOffsetX;
    private int edgeMargin, edgeInset;
    private ValueAnimator animator;

    public CleverLevitatingCoins(Context context) {
        this(context, null);
    }

    public CleverLevitatingCoins(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CleverLevitatingCoins(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        coinOffsetX = dotOffsetX = QuizUtils.dpToPxScaled(54, Live.appContext);
        init();
    }

    private void init() {
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        slotRects = new Rect[slotCount];
        edgeMargin = QuizUtils.dpToPxScaled(12, getContext());
        edgeInset = QuizUtils.dpToPxScaled(18, getContext());
        invalidate();
    }

    public void onPause() {

    }

    public void onResume() {

    }

    private void startAnimation() {
        // Cancelling first means a repeated attach never leaves two animators driving the sprites.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        // Sweeps from -spacing to 0 over 2100 ms and back. Each sprite moves by the value on x and
        // by half of it on y, signed by its own directions, so with a spacing of 4 px it drifts 4
        // px sideways and 2 px vertically.
        animator = ValueAnimator.ofFloat(-spacing, 0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float animationValue = (float) animation.getAnimatedValue();
                for (LevitatingSprite particle : coins) {
                    particle.setOffset(animationValue, animationValue / 2);
                }
                invalidate();
            }
        });
        animator.setDuration(2100);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (sensorManager != null)
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_UI);
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {

        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        if (sensorManager != null)
            sensorManager.unregisterListener(this);

        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (LevitatingSprite drawable : coins) {
            // Each sprite concatenates its own matrix, so restoring the saved state keeps one
            // sprite's offset from carrying into the next.
            int save = canvas.save();
            drawable.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Spawning waits for a draw, when measured sizes are known; once the list is filled it
        // does not run again.
        if (coins.size() == 0)
            spawnCoins();
    }

    private void spawnCoins() {

        for (int i = 0; i < slotCount; i++) {
            int size = QuizUtils.dpToPxScaled(QuizUtils.randomInt(30, 50), getContext());
            int x = nextCoinX(size);
            int y = QuizUtils.randomInt(spacing, getAvailableHeight() - size - spacing);
            int rectX = getAvailableWidth() - x - size;
            slotRects[i] = new Rect(rectX, y, rectX + size, y + size);
            coins.add(new CoinSprite(size, x, y, this));
        }

        for (int i = 0; i < dotCount; i++) {
            int size = QuizUtils.dpToPxScaled(QuizUtils.randomInt(2, 6), getContext());
            int x = getDotTranslationX();
            int y = findCoinY(getAvailableWidth() - x, size);
            // Inserting at index 0 makes dots paint before the coins, and so under them;
            // edgeMargin becomes the top inset and spacing the left inset.
            coins.add(0, new DotSprite(size, x, y, this, edgeMargin, spacing));
        }

    }

    /**
     * Returns the cursor, or spacing when the cursor is zero, then advances it by a random amount
     * from 1.5 times the coin size to a third of the available width; a 60 px coin in 900 px
     * advances it by 90 to 300 px.
     */
    private int nextCoinX(int currentSize) {
        float distance = (currentSize * 1.5f);
        float nextDistance = QuizUtils.randomFloat(distance, getAvailableWidth() / 3);
        int ret = coinOffsetX == 0 ? spacing : coinOffsetX;
        coinOffsetX += nextDistance;
        return ret;
    }

    private int getDotTranslationX() {
        float nextDistance = QuizUtils.randomFloat(getAvailableWidth() / 24, getAvailableWidth() / 6);
        int ret = dotOffsetX == 0 ? spacing : dotOffsetX;
        dotOffsetX += nextDistance;
        return ret;
    }

    // Picks a random y and moves it off any coin slot that the random position overlaps.
    private int findCoinY(int x, int size) {

        int y = QuizUtils.randomInt(spacing + edgeMargin, getAvailableHeight() - size - edgeMargin);
        int resultY = y;

        Rect[] intersectRects = slotRects;

        Rect intersection;
        boolean intersects;

        for (Rect slotRect : intersectRects) {
            intersection = slotRect;
            intersects = x + spacing >= intersection.left && x - spacing <= intersection.right &&
                y + spacing >= intersection.top && y - spacing <= intersection.bottom;

            if (intersects) {
                // Moves the dot toward the nearer slot edge, judged on the original y. With a slot
                // of 100–160, y 150 and size 8, 10 < 50, so y becomes 168, or 100 − 16 = 84 if 168
                // reaches availableHeight − 2·edgeMargin. When several slots overlap, the last one
                // wins.
                if ((intersection.bottom - y) < (y - intersection.top)) {
                    resultY = intersection.bottom + size < getAvailableHeight() - (edgeMargin * 2) ? intersection.bottom + size : intersection.top - (size * 2);
                } else {
                    resultY = intersection.top - (size * 2) >= 0 ? intersection.top - (size * 2) : intersection.bottom + size;
                }
            }
        }

        if (resultY < edgeMargin + spacing) {
            resultY = edgeMargin + spacing;
        } else if (resultY > getAvailableHeight() - (edgeMargin * 2)) {
            resultY = getAvailableHeight() - edgeMargin - spacing;
        }

        return resultY;
    }

    private int getAvailableHeight() {
        return getMeasuredHeight() - (spacing * 2);
    }

    private int getAvailableWidth() {
        return getMeasuredWidth() - (spacing * 2);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_GRAVITY: {
                float x = event.values[0];
                float y = event.values[1];
                for (LevitatingSprite particle : coins) {
                    particle.setVelocity(particle.getSize() * -x / particle.getDepth(), particle.getSize() * y / particle.getDepth());
                }
                break;
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}

/*
 * Turns touch events into pan deltas. Each event is reduced to the mean x and y of all its
 * pointers, and the listener gets the change in that centroid since the previous event. A delta is
 * sent only when the pointer count is the same as before, so adding or lifting a finger does not
 * report the jump in the centroid.
 */
package com.vk.quiz.helpers;

import android.view.MotionEvent;

public class PanGestureDetector {
    private int pointerCount;
    private float lastX;
    private float lastY;
    private PanGestureDetector.PanListener listener;

    public PanGestureDetector(PanGestureDetector.PanListener listener) {
        this.listener = listener;
    }

    public void handleTouch(MotionEvent event) {
        // On ACTION_DOWN the baseline is reset, so the first delta of a gesture is zero.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.pointerCount = event.getPointerCount();
            this.lastX = averageX(event);
            this.lastY = averageY(event);
        }

        float x = averageX(event);
        float y = averageY(event);
        int currPointerCount = event.getPointerCount();

        // e.g. two fingers at x 100 and 200 give a centroid of 150; if one lifts, the counts
        // differ and no pan is sent, but the new centroid becomes the baseline.
        if (this.listener != null && this.pointerCount == currPointerCount) {
            this.listener.onPan(x - this.lastX, y - this.lastY);
        }

        this.lastX = x;
        this.lastY = y;
        this.pointerCount = currPointerCount;
    }

    private float averageX(MotionEvent event) {
        float tmp = 0.0F;
        int pointerCount = event.getPointerCount();

        for (int i = 0; i < pointerCount; ++i) {
            tmp += event.getX(i);
        }

        return tmp / (float)pointerCount;
    }

    private float averageY(MotionEvent event) {
        float tmp = 0.0F;
        int pointerCount = event.getPointerCount();

        for (int i = 0; i < pointerCount; ++i) {
            tmp += event.getY(i);
        }

        return tmp / (float)pointerCount;
    }

    public interface PanListener {
        void onPan(float dX, float dY);
    }
}

/*
 * Frame layout that, on every touch event it dispatches, asks its parent not to intercept, so
 * enclosing scrolling containers don't take over gestures that start inside it.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GiftFrameLayout extends FrameLayout {
    private boolean propagateRequestLayout;

    public GiftFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public GiftFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The request is sent before children get the event, each time, so a gesture that began
        // here stays with this view's children.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    public void setPropagateRequestLayout(boolean propagateRequestLayout) {
        this.propagateRequestLayout = propagateRequestLayout;
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }
}

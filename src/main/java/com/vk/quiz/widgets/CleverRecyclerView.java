/*
 * A RecyclerView that can be frozen. freezeLayout stops layout updates and nested scrolling and
 * makes the list swallow its own touches; unfreezeLayout restores all three.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CleverRecyclerView extends RecyclerView {
    private boolean layoutFrozen;

    public CleverRecyclerView(Context context) {
        super(context);
        layoutFrozen = false;
    }

    public CleverRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutFrozen = false;
    }


    public CleverRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutFrozen = false;
    }

    public void freezeLayout() {
        layoutFrozen = true;
        setLayoutFrozen(true);
        setNestedScrollingEnabled(false);
    }

    public void unfreezeLayout() {
        layoutFrozen = false;
        setLayoutFrozen(false);
        setNestedScrollingEnabled(true);
    }

    /**
     * While frozen, returns false without asking super, so touches still reach the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return !layoutFrozen && super.onInterceptTouchEvent(e);
    }

    /**
     * While frozen, reports touches as consumed without passing them to super, so dragging cannot
     * scroll the list.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return layoutFrozen || super.onTouchEvent(e);
    }
}

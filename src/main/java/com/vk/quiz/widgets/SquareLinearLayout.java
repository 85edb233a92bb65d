/*
 * LinearLayout that measures as a square by passing the width spec as the height spec as well, so
 * its height follows the width constraint and the given height spec is dropped.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout {
    public SquareLinearLayout(Context context) {
        super(context);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are laid out against this square width-based height.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}

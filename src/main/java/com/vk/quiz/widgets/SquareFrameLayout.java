/*
 * Measures as a square by handing FrameLayout the width spec for both dimensions, so the height
 * follows the width limit and the given height spec is ignored.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // With an exact width of 300 px the height is also exactly 300 px.
        super.onMeasure(widthSpec, widthSpec);
    }
}

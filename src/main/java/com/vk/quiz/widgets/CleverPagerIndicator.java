/*
 * A fixed-size indicator dot whose scale and alpha are both squeezed into the range 0.72 to 1 from
 * an input value. Its size comes from the indicator_size dimension and overrides whatever the
 * parent offers.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.vk.quiz.Live;
import com.vk.quiz.R;

public class CleverPagerIndicator extends View {
    /**
     * Read through the application context when each instance is created, before the constructor
     * body runs.
     */
    private final int indicatorSize = (int) Live.appContext.getResources().getDimension(R.dimen.indicator_size);
    private static final float minScale = 0.72f;

    public CleverPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBackground();
    }

    public CleverPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBackground();
    }

    private void applyBackground() {
        setBackgroundResource(R.drawable.bg_indicator);
    }

    public void setScaleAndAlpha(float scale) {
        setScale(scale);
        setAlpha(scale);
    }

    public void setScale(float scale) {
        // Maps s to 0.72 + s/2, clamped to [0.72, 1]. For example, s = 0 gives 0.72, s = 0.3 gives
        // 0.87, and any s of 0.56 or more gives 1.
        scale = Math.min(1f, Math.max(minScale, minScale + (scale / 2)));
        super.setScaleX(scale);
        super.setScaleY(scale);
    }

    @Override
    public void setAlpha(float alpha) {
        alpha = Math.min(1f, Math.max(minScale, minScale + (alpha / 2)));
        super.setAlpha(alpha);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(indicatorSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(indicatorSize, MeasureSpec.EXACTLY));
    }
}

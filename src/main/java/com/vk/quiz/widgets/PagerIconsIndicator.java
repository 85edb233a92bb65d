package com.vk.quiz.widgets;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;

/**
 * Row of icon buttons that acts as a page indicator for a ViewPager. bindPager rebuilds one button
 * per icon and attaches a page listener that sets the alpha of the two pages on either side of the
 * scroll position. Clicking a button moves the pager to that page. The listener is removed when
 * the view detaches and added again when it attaches, and a rebind first removes it from the old
 * pager.
 */
public class PagerIconsIndicator extends LinearLayout {

    int[] icons;
    ViewPager pager;
    ViewPager.OnPageChangeListener pageListener;

    final float inactiveAlpha = 0.5f;
    /**
     * Read only when indicators are built, so setViewSize takes effect on the next bindPager call.
     */
    int itemSize = QuizUtils.dpToPx(20);

    public PagerIconsIndicator(Context context) {
        this(context, null);
    }

    public PagerIconsIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerIconsIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setShowDividers(SHOW_DIVIDER_MIDDLE);
        // The divider drawable puts gaps between the icons.
        setDivider(R.drawable.vertical_fake_divider_16);
    }

    public void setDivider(int drawable) {
        setDividerDrawable(ContextCompat.getDrawable(getContext(), drawable));
    }

    public void setViewSize(int itemSize) {
        this.itemSize = itemSize;
    }

    private void addIndicators() {
        for (int i = 0; i < icons.length; i++) {
            final int index = i;
            View button = new View(getContext());
            button.setLayoutParams(new LinearLayoutCompat.LayoutParams(itemSize, itemSize));
            button.setBackgroundResource(icons[i]);
            // Every icon starts at half alpha and only changes once the pager reports a scroll.
            button.setAlpha(inactiveAlpha);
            button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(index);
                }
            });
            addView(button);
        }
    }

    private void setIndicatorAlpha(int index, float alpha) {
        View child = getChildAt(index);

        // position + 1 is past the last icon when scrolling on the last page, and getChildAt then
        // returns null.
        if (child == null) {

            return;
        }

        child.setAlpha(alpha);
    }

    public void bindPager(ViewPager pager, int[] icons) {
        // Removing the old listener first keeps a previous pager from changing these indicators.
        if (this.pager != null && pageListener != null) {
            this.pager.removeOnPageChangeListener(pageListener);
        }
        this.pager = pager;
        this.icons = icons;

        removeAllViews();
        addIndicators();
        pageListener = new ViewPager.OnPageChangeListener() {
            private float computeAlpha(float a) {
                // The result is 0.5 × 2^a: 0.5 at a = 0 and 1.0 at a = 1.
                return (float) (Math.pow(0.5, -a) * 0.5);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // At positionOffset 0 the current icon is fully opaque and the next one half; at
                // 0.25 they are about 0.84 and 0.59.
                float leftAlpha = computeAlpha(1 - positionOffset);
                float rightAlpha = computeAlpha(positionOffset);

                setIndicatorAlpha(position, leftAlpha);
                setIndicatorAlpha(position + 1, rightAlpha);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        pager.addOnPageChangeListener(pageListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pager != null && pageListener != null) {
            // Removing before adding keeps the listener from being registered twice when bindPager
            // already added it.
            pager.removeOnPageChangeListener(pageListener);
            pager.addOnPageChangeListener(pageListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (pager != null && pageListener != null) {
            pager.removeOnPageChangeListener(pageListener);
        }
        super.onDetachedFromWindow();
    }
}

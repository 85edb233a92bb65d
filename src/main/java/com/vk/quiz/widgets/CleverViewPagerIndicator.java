/*
 * A row of equal-width CleverButtons, one per adapter page, each titled with getPageTitle. Tapping
 * a button selects its page, and each page selection checks the matching button and unchecks the
 * rest. setupWithViewPager must be called first: it builds the buttons from the adapter present at
 * that moment, registers the page listener and syncs the current page.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;

import java.util.ArrayList;

/**
 * View Pager page indicator
 */
public class CleverViewPagerIndicator extends LinearLayout {
    private ViewPager viewPager;
    private ArrayList<CleverButton> buttons;

    public CleverViewPagerIndicator(Context context) {
        this(context, null);
    }

    public CleverViewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CleverViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        int padding = QuizUtils.dpToPxScaled(12, getContext());
        // 12dp horizontal padding, 8dp top and 16dp bottom.
        setPadding(padding, QuizUtils.dpToPxScaled(8, getContext()), padding, QuizUtils.dpToPxScaled(16, getContext()));
        // The divider drawable is drawn only between buttons, not at the ends.
        setShowDividers(SHOW_DIVIDER_MIDDLE);
        setDividerDrawable(ContextCompat.getDrawable(getContext(), R.drawable.clever_pager_indicator_divider));
    }

    private void populateButtons() {
        PagerAdapter adapter = viewPager.getAdapter();
        // Without an adapter it returns before touching anything, so any buttons already built
        // stay.
        if (adapter == null)
            return;
        if (buttons == null) {
            buttons = new ArrayList<>();
        } else {
            // The list and the child views are cleared together so that button index i stays equal
            // to page index i.
            buttons.clear();
            removeAllViews();
        }
        for (int i = 0; i < adapter.getCount(); ++i) {
            CleverButton cleverButton = new CleverButton(getContext(), true);
            buttons.add(cleverButton);

            // Width 0 with weight 1 gives each button an equal share of the row; the height is
            // 36dp.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, QuizUtils.dpToPxScaled(36, getContext()));
            layoutParams.weight = 1;
            cleverButton.setLayoutParams(layoutParams);

            cleverButton.setText(adapter.getPageTitle(i));
            addView(cleverButton);
            // A final copy so each click listener keeps its own page index.
            final int index = i;
            cleverButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(index);
                }
            });
        }
    }

    /**
     * Checks exactly one button when position is in range; an out-of-range position leaves every
     * button unchecked.
     */
    private void setPageSelected(int position) {
        if (buttons == null) {
            return;
        }
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setChecked(i == position);
        }
    }

    public void setupWithViewPager(ViewPager viewPager) {
        // A null pager is ignored and any earlier pager is kept.
        if (viewPager == null) {
            return;
        }
        this.viewPager = viewPager;
        populateButtons();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Syncs the current page now, because onPageSelected fires only on later changes.
        setPageSelected(viewPager.getCurrentItem());
    }
}

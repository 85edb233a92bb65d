/*
 * A ViewPager with fixed settings, a swipe lock that stops it intercepting touches, and page
 * changes with a chosen animation duration. The duration works through AnimatedScroller, which
 * init installs into the pager by reflection. If the field lookup fails, scroller stays null and
 * setCurrentItemWithDuration falls back to the pager's default animation. setOnCleverPagerListener
 * passes scroll offsets, drag start and stop, and adapter changes to a single PageChangeListener.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.vk.quiz.Live;

import java.lang.reflect.Field;

/**
 * Clever Pager
 */
public class CleverViewPager extends ViewPager {
    /**
     * Mirrors the last value passed to requestDisallowInterceptTouchEvent.
     */
    private boolean dragDisallowed = false;

    private boolean swipeLocked = false;
    private PageChangeListener pageChangeListener;
    private AnimatedScroller scroller;

    public CleverViewPager(Context context) {
        super(context);
        init();
    }

    public CleverViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setPageMargin(0);
        // Keeps one page alive on each side of the current one.
        super.setOffscreenPageLimit(1);
        super.setBackgroundColor(Color.TRANSPARENT);
        super.setOverScrollMode(OVER_SCROLL_NEVER);

        // swap the pager's internal scroller for one with a controllable duration
        try {
            // Looked up by name; any Throwable from lookup, access or assignment is swallowed
            // below, and if the lookup itself fails scroller is never assigned.
            Field mScroller = ViewPager.class.getDeclaredField("m");
            mScroller.setAccessible(true);

            scroller = new AnimatedScroller(getContext(), new Interpolator() {
                @Override
                public float getInterpolation(float t) {
                    // Quintic ease-out, (t-1)^5 + 1: t=0 gives 0, t=0.5 gives 0.96875, t=1 gives
                    // 1, so nearly all movement happens early and the end is slow.
                    t -= 1.0f;
                    return t * t * t * t * t + 1.0f;
                }
            });

            mScroller.set(this, scroller);
        } catch (Throwable e) {
        }
    }

    /**
     * The inner callbacks read the field at call time, so they always reach the listener set most
     * recently.
     */
    public void setOnCleverPagerListener(final PageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (CleverViewPager.this.pageChangeListener != null)
                    CleverViewPager.this.pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 0 and 1 are ViewPager's idle and dragging states; settling (2) is not forwarded.
                switch (state) {
                    case 0:
                        if (CleverViewPager.this.pageChangeListener != null)
                            CleverViewPager.this.pageChangeListener.onDraggingChanged(false);
                        break;
                    case 1:
                        if (CleverViewPager.this.pageChangeListener != null)
                            CleverViewPager.this.pageChangeListener.onDraggingChanged(true);
                        break;
                }
            }
        });
        addOnAdapterChangeListener(new OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
                if (CleverViewPager.this.pageChangeListener != null)
                    CleverViewPager.this.pageChangeListener.onAdapterChanged();
            }
        });
        // Setting the current adapter again makes the pager call its adapter-change listeners, so
        // the new listener also hears about an adapter that was already attached.
        if (getAdapter() != null) {
            setAdapter(getAdapter());
        }
    }

    /**
     * Returning false lets the view apply alpha without drawing into an offscreen layer first.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked the pager never takes over a touch stream from its children, so swipes that
        // start over children do not turn pages.
        if (swipeLocked) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void lockSwipe() {
        this.swipeLocked = true;
    }

    public void unlockSwipe() {
        this.swipeLocked = false;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        this.dragDisallowed = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * Returns early for the current index, so no custom duration is armed. Otherwise the duration
     * is set before setCurrentItem so that the startScroll it triggers picks it up.
     */
    public void setCurrentItemWithDuration(int index, int duration) {
        if (index == getCurrentItem()) {
            return;
        }
        if (scroller != null) {
            scroller.setNextScrollDuration(duration, true);
        }
        super.setCurrentItem(index, true);
    }

    private class AnimatedScroller extends Scroller {
        private int scrollDuration = 0;
        private boolean useCustomDuration = false;

        public AnimatedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The override applies only while armed and non-zero; a duration of 0 falls back to
            // the duration the pager passed.
            super.startScroll(startX, startY, dx, dy, useCustomDuration && scrollDuration != 0 ? scrollDuration : duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            if (useCustomDuration && scrollDuration != 0) {
                super.startScroll(startX, startY, dx, dy, scrollDuration);
            } else {
                super.startScroll(startX, startY, dx, dy);
            }
        }

        /**
         * With removeAfterDelay the flag is cleared after the same number of milliseconds, for
         * example 3000 ms for setSlowedCurrentItem; scrollDuration keeps its value but is ignored
         * until armed again.
         */
        public void setNextScrollDuration(int duration, boolean removeAfterDelay) {
            scrollDuration = duration;
            useCustomDuration = true;

            if (removeAfterDelay) {
                Live.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        useCustomDuration = false;
                    }
                }, scrollDuration);
            }
        }

    }

    /**
     * 3000 ms, a slow animated move.
     */
    public void setSlowedCurrentItem(int index) {
        setCurrentItemWithDuration(index, 3000);
    }

    /**
     * 100 ms, a near-instant animated move.
     */
    public void setFastCurrentItem(int index) {
        setCurrentItemWithDuration(index, 100);
    }

    public interface PageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onDraggingChanged(boolean dragged);

        void onAdapterChanged();
    }

}

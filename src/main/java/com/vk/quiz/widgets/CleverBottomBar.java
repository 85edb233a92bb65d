/*
 * Bottom tab bar bound to a ViewPager: tab 0 opens a menu through MenuListener, and each later tab
 * selects the pager page one lower. setup builds the tabs and registers a page listener whose
 * scroll callbacks store the page index and offset, then move a small indicator under the matching
 * tab and tint this bar, the pager background and the navigation bar, blending the colors of
 * neighbouring pages. The tab and color arrays come only from setup, so most of the bar depends on
 * setup having run.
 */
package com.vk.quiz.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;

public class CleverBottomBar extends FrameLayout {
    ViewPager pager;
    LinearLayout tabContainer;
    View indicator;

    final int indicatorWidth = QuizUtils.dpToPx(28);

    int selectedIndex = 0;
    float positionOffset = 0;

    /**
     * Counts the menu tab; stays 1 until setup sets it to the icon count plus one.
     */
    int tabCount = 1;
    /**
     * tabIcons[p] and colors[p] belong to pager page p; tabs are offset by one because of the menu
     * tab.
     */
    int tabIcons[], colors[];

    Drawable pagerBackground;
    /**
     * Color of the last page reached with a zero scroll offset.
     */
    int lastColor;

    MenuListener listener;

    private ViewPager.OnPageChangeListener pageChangeListener;

    public CleverBottomBar(Context context) {
        this(context, null);
    }

    public CleverBottomBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CleverBottomBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        tabContainer = new LinearLayout(context);
        tabContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(tabContainer);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setGravity(Gravity.CENTER);

        indicator = new View(getContext());
        indicator.setBackgroundResource(R.drawable.bottombar_indocator);

        LayoutParams params = new FrameLayout.LayoutParams(indicatorWidth, QuizUtils.dpToPx(3));
        params.gravity = Gravity.BOTTOM;

        addView(indicator, params);

        // Lifts the 3dp indicator 2dp off the bottom edge.
        indicator.setTranslationY(-QuizUtils.dpToPx(2));
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    private void addTabs() {
        // Resolves the theme's selectable item background once so every tab gets the standard
        // touch feedback.
        int[] attrs = new int[] { R.attr.selectableItemBackground };
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        int selectableItemBackgroundResId = ta.getResourceId(0, 0);
        ta.recycle();

        // The first tab opens the menu, the others switch pager pages
        for (int i = 0; i <= tabIcons.length; ++i) {
            FrameLayout tab = new FrameLayout(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1F);
            View view = new View(getContext());

            FrameLayout.LayoutParams lp = new LayoutParams(indicatorWidth, indicatorWidth);
            lp.gravity = Gravity.CENTER;
            tab.addView(view, lp);
            view.setBackgroundResource(i == 0 ? R.drawable.ic_menu_white_28dp : tabIcons[i - 1]);

            // -1 for the menu tab, otherwise the pager page this tab selects; final so the click
            // listener can capture it.
            final int index = i - 1;

            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (index < 0) {
                        if (listener != null)
                            listener.onMenuClick();
                    }
                    else
                        pager.setCurrentItem(index);
                }
            });
            tab.setBackgroundResource(selectableItemBackgroundResId);
            tabContainer.addView(tab, params);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateIndicator();
    }

    private void updateIndicator() {
        if (getWidth() == 0 || tabCount == 0)
            return;
        int tabWidth = getWidth() / tabCount;
        // The +1 skips the menu tab. Example: width 1080 with four icons gives tabCount 5 and
        // tabWidth 216; with an 84px indicator, shift is 66, and halfway from page 1 to page 2 the
        // indicator sits at 432 + 66 + 108 = 606.
        float dx = tabWidth * (selectedIndex + 1);
        int shift = (tabWidth - indicatorWidth) / 2;
        indicator.setTranslationX(dx + shift + positionOffset * tabWidth);

    }

    private void updateColors() {
        // Null until setup runs, or when the pager has no background.
        if (pagerBackground == null)
            return;

        int color;
        // A non-zero offset reads the next page's color, so colors needs an entry for every page.
        if (positionOffset == 0) {
            color = colors[selectedIndex];
            lastColor = color;
        }
        else
            color = android.support.v4.graphics.ColorUtils.blendARGB(colors[selectedIndex], colors[selectedIndex + 1], positionOffset);

        // MULTIPLY tints the existing drawables; getBackground() assumes this bar already has a
        // background.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);

        getBackground().setColorFilter(filter);
        pagerBackground.setColorFilter(filter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = ((Activity)getContext()).getWindow();
            // The navigation bar gets the same color darkened by 0.65; the cast requires an
            // Activity context.
            window.setNavigationBarColor(QuizUtils.scaleColor(color, 0.65F));
        }
    }

    public int getCurrentColor() {
        // selectedIndex changes only in onPageScrolled, so before any scroll this is page 0's
        // color.
        return colors[selectedIndex];
    }

    public int getCurrentNavigationBarColor() {
        return QuizUtils.scaleColor(getCurrentColor(), 0.65F);
    }

    public void setTabIcon(int index, int iconRes) {
        // index counts the menu tab as 0, so page p's icon is at p + 1.
        FrameLayout tab = (FrameLayout) tabContainer.getChildAt(index);
        tab.getChildAt(0).setBackgroundResource(iconRes);
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setup(ViewPager pager, int tabIcons[], int[] colors) {
        if (tabIcons == null || pager == null)
            return;
        // Detaches the old listener so a previous pager no longer drives this bar.
        if (this.pager != null && pageChangeListener != null)
            this.pager.removeOnPageChangeListener(pageChangeListener);
        this.pager = pager;
        this.tabIcons = tabIcons;
        this.colors = colors;

        tabContainer.removeAllViews();

        addTabs();

        tabCount = tabIcons.length + 1;

        pagerBackground = pager.getBackground();
        pageChangeListener = new ViewPager.OnPageChangeListener() {
              @Override
              public void onPageScrolled(int position, float offset, int offsetPx) {
                  selectedIndex = position;
                  positionOffset = offset;
                  updateIndicator();
                  updateColors();
              }

              @Override
              public void onPageSelected(int i) {

              }

              @Override
              public void onPageScrollStateChanged(int i) {

              }
          };
        pager.addOnPageChangeListener(pageChangeListener);
        // colors must be non-null and cover the pager's current item, or this line throws.
        lastColor = colors[pager.getCurrentItem()];
    }

    public void hide() {
        // Slides the bar down by 48dp; show moves it back to 0.
        ViewPropertyAnimator animator = animate().translationY(QuizUtils.dpToPx(48));
        animator.start();
    }

    public void show() {
        animate().translationY(0).start();
    }

    public interface MenuListener {
        void onMenuClick();
    }
}

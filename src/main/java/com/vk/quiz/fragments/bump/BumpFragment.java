/*
 * Hosts the bump screen in a full-screen gradient container whose content depends on location
 * permission. Without permission, a two-page pager shows a promo page and a location prompt whose
 * button asks for permission, and a grant swaps the pager for a NearbyView. User lists arrive
 * through show's callback or through event 1, which the fragment hears only between onResume and
 * onPause. showUsers then puts a SeeBumpViewFull on top and fades the nearby view out.
 */
package com.vk.quiz.fragments.bump;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.vk.quiz.MainActivity;
import com.vk.quiz.R;
import com.vk.quiz.api.SceneService;
import com.vk.quiz.fragments.bump2.BumpPromoView;
import com.vk.quiz.fragments.bump2.LocationPromptView;
import com.vk.quiz.fragments.bump2.NearbyView;
import com.vk.quiz.helpers.EventDispatcher;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.location.LocationController;
import com.vk.quiz.widgets.CleverViewPager;
import com.vk.quiz.widgets.LottieView;
import com.vk.quiz.widgets.bump.SeeBumpViewFull;
import kit.KitFragment;

import java.util.ArrayList;

import models.UserModel;

public class BumpFragment extends KitFragment implements ViewPager.OnPageChangeListener, EventDispatcher.EventListener {

    /**
     * Root built in createContentView; every method that adds or removes screen parts works on it,
     * so none of them may run before the content view exists.
     */
    private FrameLayout container;
    private SeeBumpViewFull bumpView;
    private CleverViewPager pager;
    private NearbyView nearbyView;
    private LinearLayout indicators;

    /**
     * The callback forwards args to showUsers. That method reads args[0] as the user list and,
     * once a bump view already exists, args[2] as a flag. Empty args leave the screen in its
     * starting state.
     */
    public static void show(final Object... args) {
        final BumpFragment fragment = new BumpFragment();
        SceneService.getInstance().addFragmentWithCallback(fragment, 1,
                new Runnable() {
                    @Override
                    public void run() {
                        if (args.length > 0) fragment.showUsers(args);
                    }
                });
    }

    /**
     * Undoes one step inside the screen and reports it. When a bump view exists, its hideOverlay
     * result is returned as is and the pager is not checked. Otherwise page 1 is turned back to
     * page 0 and true is returned; false means nothing was undone.
     */
    @Override
    public boolean isModal() {
        if (bumpView != null) {
            return bumpView.hideOverlay();
        }

        if (pager != null) {
            if (pager.getCurrentItem() == 1) {
                pager.setCurrentItem(0);
                return true;
            }
        }

        return false;
    }

    private void requestLocationPermissions() {
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 109);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 109 matches requestLocationPermissions. Only the first result, fine location,
        // decides; a denial or an empty result leaves the pager in place.
        if (requestCode == 109 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showNearbyView();
        }
    }

    /**
     * Removes the pager and its indicators from container, keeping the close button, and drops
     * their references, so addIndicators and onPageScrolled treat them as absent.
     */
    private void removePager() {
        if (pager != null) container.removeView(pager);
        if (indicators != null) container.removeView(indicators);

        if (pager != null) pager.clearOnPageChangeListeners();
        pager = null;
        indicators = null;
    }

    private void showNearbyView() {
        // The pager and its dots go, but the close button stays, because removePager removes only
        // those two views.
        removePager();

        nearbyView = new NearbyView(getContext());
        nearbyView.setPadding(0, QuizUtils.dpToPx(46), 0, 0);
        // Index 0 keeps the close button drawn above the nearby view.
        container.addView(nearbyView, 0, new FrameLayout.LayoutParams(-1, -1));

        stopAnimations(nearbyView);
    }

    private void showBumpView() {
        // Drops any earlier bump view so at most one is present. The new one is appended, so it
        // lies above every other child, the close button included.
        if (bumpView != null) container.removeView(bumpView);

        bumpView = new SeeBumpViewFull(getContext());
        container.addView(bumpView);
    }

    private void showPager() {
        // Clears every child, the close button too. This is safe only because showPager runs
        // solely from createContentView, before the close button is added.
        container.removeAllViews();
        nearbyView = null;
        pager = new CleverViewPager(getContext());
        // The close button ends 52dp down (16dp margin plus 36dp size), so 56dp of padding keeps
        // page content below it.
        pager.setPadding(0, QuizUtils.dpToPx(56), 0, 0);
        pager.setAdapter(new BumpPagerAdapter());

        container.addView(pager, new FrameLayout.LayoutParams(-1, -1));
    }

    private void addIndicators() {
        // Runs on every adapter finishUpdate, so it can be called before the adapter is set or
        // after removePager; both cases are skipped.
        if (pager == null || pager.getAdapter() == null) return;
        if (indicators != null) {
            container.removeView(indicators);
            indicators = null;
        }

        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(this);

        indicators = new LinearLayout(getContext());
        indicators.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(QuizUtils.dpToPx(8), QuizUtils.dpToPx(8));
            params.setMargins(QuizUtils.dpToPx(4), 0, QuizUtils.dpToPx(4), 0);
            View view = new View(getContext());
            view.setAlpha(0.4f);
            view.setBackgroundResource(R.drawable.bg_indicator);
            indicators.addView(view, params);
        }

        indicators.getChildAt(pager.getCurrentItem()).setAlpha(1f);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.setMargins(0, 0, 0, QuizUtils.dpToPx(8));
        container.addView(indicators, params);
    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
        // i is the page at the left of the scroll and v is how far the next page has come in, from
        // 0 to 1. The 1 - i index assumes exactly two pages, as getCount returns. With i = 0 and v
        // = 0.25, dot 0 gets 0.75 and dot 1 gets max(0.4, 0.25) = 0.4. Resting on page 1 gives i =
        // 1 and v = 0, so dot 1 is 1 and dot 0 is 0.4.
        if (indicators == null || i >= indicators.getChildCount()) return;
        indicators.getChildAt(i).setAlpha(Math.max(0.4f, 1 - v));
        indicators.getChildAt(1 - i).setAlpha(Math.max(0.4f, v));
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onEvent(int eventId, Object... args) {
        // Event 1 carries the same arguments as show.
        if (eventId == 1) {
            showUsers(args);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = new FrameLayout(getContext());
        this.container.setClickable(true);
        this.container.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                Color.parseColor("#FEB018"), Color.parseColor("#F617E2")
        }));
        this.container.setFitsSystemWindows(true);
        if (LocationController.getCurrent().hasLocationPermission()) showNearbyView();
        else showPager();

        ImageView closeButton = new ImageView(getContext());
        closeButton.setImageResource(R.drawable.close_36dp);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishScreen();
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(QuizUtils.dpToPx(36), QuizUtils.dpToPx(36));
        params.gravity = Gravity.END | Gravity.TOP;
        params.setMargins(0, QuizUtils.dpToPx(16), QuizUtils.dpToPx(16), 0);
        this.container.addView(closeButton, params);

        return this.container;
    }

    // Walks the view tree and calls stopAnimation on every LottieView
    private void stopAnimations(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            if (view instanceof LottieView) {
                ((LottieView) view).cancelAnimation();
            } else if (view instanceof ViewGroup) {
                stopAnimations((ViewGroup) view);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setNavigationBarColor(Color.parseColor("#F617E2"));
        }

        EventDispatcher.getInstance().addListener(this, 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity activity = (MainActivity) getActivity();
        // Assumes the host activity is a MainActivity and clears the bump state of its main
        // layout.
        activity.getMainLayout().resetBump();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Back to the app's navigation bar color
            getActivity().getWindow().setNavigationBarColor(ContextCompat.getColor(getContext(), R.color.navigation_bar_color));
        }

        EventDispatcher.getInstance().removeListener(this, 1);
    }

    public void showUsers(Object... o) {
        // No arguments or an empty list leave the current view untouched; o[0] must be an
        // ArrayList of UserModel.
        if (o == null || o.length == 0 || ((ArrayList<UserModel>) o[0]).size() == 0) return;

        // A fresh SeeBumpViewFull is built when none exists or when o[2] is true. o[2] is read
        // only when a bump view already exists.
        if (bumpView == null || (boolean) o[2]) {
            showBumpView();
        }

        if (nearbyView != null) {
            // Fades over 150 ms and removes the view only at the end, so nearbyView stays set
            // during the fade.
            nearbyView.animate()
                    .alpha(0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Removing the view detaches it, which makes NearbyView clear its flag
                            // and cancel its request.
                            container.removeView(nearbyView);
                            nearbyView = null;

                            super.onAnimationEnd(animation);
                        }
                    })
                    .setDuration(150L)
                    .start();
        }

        bumpView.setUsers(o);
    }

    @Override
    public String getScreenName() {
        return "BUMP_FRAGMENT";
    }

    @Override
    public boolean coversPrevious() {
        return false;
    }

    /**
     * Two pages built in code; the dots are rebuilt after every pager update through finishUpdate.
     */
    private class BumpPagerAdapter extends PagerAdapter {
        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            addIndicators();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ScrollView scrollView;
            ViewGroup view;
            // Page 0 is the promo, whose animations are cancelled at once. Page 1 is the location
            // prompt, whose button starts the permission request.
            if (position == 0) {
                BumpPromoView pv = new BumpPromoView(container.getContext());
                view = pv;

                stopAnimations(view);
            } else {
                LocationPromptView locationPromptView = new LocationPromptView(container.getContext());
                locationPromptView.setOnClickButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestLocationPermissions();
                    }
                });
                view = locationPromptView;
            }

            scrollView = new ScrollView(getContext());
            scrollView.setFillViewport(true);
            scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.addView(view);

            // The ScrollView is both the added child and the page key, which isViewFromObject and
            // destroyItem rely on.
            container.addView(scrollView, 0);
            return scrollView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v.equals(o);
        }

        @Override
        public Parcelable saveState() {
            // Nothing is saved, so restoreState has no work and pages are always rebuilt.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null)
                super.unregisterDataSetObserver(observer);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            if (getCount() == 1) return;
            // Cancels the Lottie animations of whichever page becomes primary.
            stopAnimations((ViewGroup) object);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}

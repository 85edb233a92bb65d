/*
 * Displays a batch of users as a swipeable carousel of round photos, with the selected user's
 * first name, a running total of clevers and an add-to-friends button. The layout is inflated only
 * when location permission is granted, so without it every view field stays null and setUsers
 * returns early. The first setUsers call creates the adapter and plays the intro, and later calls
 * append to the same list and pop the header back in. A scroll listener slides and swaps the name
 * label, and page changes decide whether the add button shows. The button marks the current user
 * as requested, moves to the next page and sends an AddFriendRequest, which flashes that page's
 * indicator on success.
 */
package com.vk.quiz.widgets.bump;

import api.ApiException;
import api.ApiRequest;
import app.net.AddFriendRequest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Vibrator;
import android.support.animation.DynamicAnimation;
import android.support.animation.SpringAnimation;
import android.support.animation.SpringForce;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vk.quiz.R;
import com.vk.quiz.helpers.location.LocationController;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverButton;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.CleverTextView;
import com.vk.quiz.widgets.LottieView;

import java.util.ArrayList;

import models.UserModel;

/**
 * Views come from the big layout. Each field is null when location permission was missing at
 * construction, and most methods check for that before use.
 */
public class SeeBumpViewSmall extends FrameLayout {
    /**
     * Its offscreen page limit is set to the user count, so every page stays instantiated and
     * showFriendIndicator can find the page for any index.
     */
    ViewPager viewPager;
    /**
     * Its tag holds a Boolean that locks the scroll handler. It is true until the intro slide ends
     * and false afterwards.
     */
    CleverTextView nameView;
    CleverTextView cleversTitleView;
    CleverTextView cleversAmountView;
    CleverButton addFriendButton;
    View cleversLayout;
    View titleLayout;
    LottieView animationView;
    View closeButton;
    /**
     * Shared with UserPagerAdapter. It is the list object from the first setUsers call, and later
     * batches are appended to it, so the adapter never exists while this is null.
     */
    ArrayList<UserModel> users;
    /**
     * Accumulates the int from every setUsers call, including calls that return early, and is
     * shown by updateHeaderTexts.
     */
    int cleversTotal;
    UserPagerAdapter adapter;
    Vibrator vibrator;
    boolean introShown;

    public SeeBumpViewSmall(Context context) {
        this(context, null);
    }

    public SeeBumpViewSmall(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeeBumpViewSmall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpViews();
    }

    /**
     * Inflates and wires the carousel only when LocationController reports location permission.
     * All views are removed first, so nothing from an earlier inflate stays behind.
     */
    private void setUpViews() {
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        removeAllViews();
        if (LocationController.getCurrent().hasLocationPermission()) {
            LayoutInflater.from(getContext()).inflate(R.layout.see_bump_view_big, this);
            viewPager = (ViewPager) findViewById(R.id.view_pager);
            nameView = (CleverTextView) findViewById(R.id.name);
            addFriendButton = (CleverButton) findViewById(R.id.add_to_friends_button);
            cleversTitleView = (CleverTextView) findViewById(R.id.clevers_title);
            cleversAmountView = (CleverTextView) findViewById(R.id.clevers_amount);
            cleversLayout = findViewById(R.id.clevers_layout);
            titleLayout = findViewById(R.id.title_layout);
            animationView = (LottieView) findViewById(R.id.animation_1);
            animationView.setSpeed(2.0f);
            closeButton = findViewById(R.id.close_button);
            // Pushes the content down so a 200dp block is centred in the chat view height. For
            // example, a 1000px chat view with 200dp equal to 400px gives (1000 - 400) / 2 = 300px
            // of top padding. Padding is not clipped, so content may draw into it.
            setPadding(0,(QuizUtils.getChatViewHeight((Activity) getContext()) - QuizUtils.dpToPx(200.0f)) / 2, 0, 0);
            setClipToPadding(false);
            bindAddButtonListener();
            if (nameView != null) {
                // Starts the name label locked, so onPageScrolled ignores scrolls until the intro
                // animation's end listener sets the tag to false.
                nameView.setTag(true);
            }
            viewPager.setPageTransformer(true, new ZoomPageTransformer());
            Point size = new Point();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getSize(size);
            int pageMargin = QuizUtils.dpToPx(100.0f);
            viewPager.setClipToPadding(false);
            // Keeps three pages on each side alive for now. setUsers later raises this to the
            // number of users.
            viewPager.setOffscreenPageLimit(3);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Distance the name label travels while it fades out or in, converted from 60dp to
                // pixels.
                int pageGap = QuizUtils.dpToPx(60.0f);
                float lastTranslation = 0.0f;
                float lastOffset = 0.0f;
                int lastPosition = 0;

                // Slides and fades the name label while swiping, switching its text halfway.
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Runs only after users are set and the intro has unlocked the label. The
                    // label fades out while it slides left during the first half of a swipe, then
                    // slides in from the right and fades in during the second half.
                    if (nameView != null && users != null && !(Boolean) nameView.getTag()) {
                        boolean update = false;
                        float translation = 0;
                        float alpha = 1.0f;
                        float diff = positionOffset - lastOffset;
                        if (positionOffset > 0 && positionOffset < 0.5) {
                            // In the first half alpha drops from 1 to 0 and translation goes from
                            // 0 to -pageGap. For example, an offset of 0.25 gives alpha 0.5 and
                            // translation 0.5 * pageGap - pageGap = -pageGap / 2.
                            alpha = 1 - (2.0f * positionOffset);
                            translation = (pageGap * alpha) - pageGap;
                            // When the swipe moves back towards the current page in the first
                            // half, the text is reset to the user at position.
                            if (diff < 0 && lastTranslation < pageGap) {
                                update = true;
                            }
                        } else if (positionOffset >= 0.5 && positionOffset < 1) {
                            // In the second half alpha rises from 0 to 1 and translation falls
                            // from pageGap to 0, so the label enters from the right.
                            alpha = -1 + (2.0f * positionOffset);
                            translation = pageGap - (pageGap * alpha);
                            // While swiping forward, translation grows only on the frame that
                            // crosses 0.5, because the previous value was still zero or negative.
                            // At that point the text switches once to the next user.
                            if (diff > 0 && translation > (lastTranslation)) {
                                update = true;
                            }
                        } else {
                            // An offset of zero means the pager has settled, so the text is
                            // refreshed for the current page with no offset.
                            if (positionOffset == 0) {
                                nameView.setTranslationX(0);
                                update = true;
                            }
                        }
                        nameView.setTranslationX(translation);
                        nameView.setAlpha(alpha);
                        if (update) {
                            // A positive diff means the swipe is moving forward, so the incoming
                            // user is at position + 1. Otherwise the user at position is shown.
                            UserModel user = users.get(diff > 0 ? position + 1 : position);
                            nameView.setText(user.getFirstName());
                        }
                        lastTranslation = translation;
                        lastOffset = positionOffset;
                        lastPosition = position;
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // Decides again whether the add button fits the newly selected user.
                    updateAddButton(0);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    /**
     * Requires users to be set, because it indexes the list by the current pager item. The delay
     * only applies when showing the button.
     */
    private void updateAddButton(int delay) {
        UserModel user = users.get(viewPager.getCurrentItem());
        if (user.isFriend() || user.isRequestSent()) {
            hideAddButton();
        } else {
            showAddButton(delay);
        }
    }

    /**
     * Binds the click listener only when the add button exists. showAddButton calls this again
     * after its animation, because hideAddButton clears the listener.
     */
    private void bindAddButtonListener() {
        if (addFriendButton != null) {
            addFriendButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFriendRequest();
                }
            });
        }
    }

    /**
     * Marks the request as sent before the network call, so a second tap during the request
     * returns immediately. onError clears the flag, but the button is not shown again until a
     * later page change.
     */
    private void sendFriendRequest() {
        final int index = viewPager.getCurrentItem();
        final UserModel user = users.get(index);
        if (user.isFriend() || user.isRequestSent()) {
            return;
        } else {
            user.setRequestSent(true);
        }
        // Advances to the next user. The following page selection then runs updateAddButton for
        // that user.
        viewPager.setCurrentItem(index + 1);
        // On the last page there is no next page, so no page selection fires and the button has to
        // be hidden here.
        if (index == (adapter.getCount() - 1)) {
            hideAddButton();
        }
        new AddFriendRequest(user.getId()).executeAsync(new ApiRequest.RequestListener<Integer>() {
            @Override
            public void onComplete(Integer result) {
                // Uses the captured index rather than the current item, because the pager has
                // already moved on by the time the request completes.
                showFriendIndicator(index);
            }

            @Override
            public void onError(ApiException ex) {
                user.setRequestSent(false);
            }
        });
    }

    private void hideAddButton() {
        if (addFriendButton != null) {
            // Drops the listener before fading out, so taps during or after the shrink do nothing.
            addFriendButton.setOnClickListener(null);
            addFriendButton.animate()
                    .alpha(0.0f)
                    .scaleX(0.0f)
                    .scaleY(0.0f)
                    .setInterpolator(new DecelerateInterpolator(2.0f))
                    .setDuration(400)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    })
                    .start();
        }
    }

    private void showAddButton(int delay) {
        if (addFriendButton != null) {
            // Slides the button to 160dp below its layout position and pops it in with an
            // overshoot. Clicks are re-enabled only once the animation ends.
            addFriendButton.animate()
                    .alpha(1.0f)
                    .translationY(QuizUtils.dpToPx(160.0f))
                    .setStartDelay(delay)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setInterpolator(new OvershootInterpolator(2.0f))
                    .setDuration(400)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            bindAddButtonListener();
                            super.onAnimationEnd(animation);
                        }
                    })
                    .start();
        }
    }

    private void animateTitle(boolean afterIntro, int delay) {
        if (titleLayout != null) {
            // After the intro, the title is first collapsed to an invisible point 40dp lower so
            // that it visibly pops again. Without afterIntro it animates from whatever state it
            // already has.
            if (afterIntro) {
                titleLayout.setAlpha(0.0f);
                titleLayout.setScaleY(0.0f);
                titleLayout.setScaleX(0.0f);
                titleLayout.setTranslationY(QuizUtils.dpToPx(40.0f));
            }
            titleLayout.animate()
                    .alpha(1.0f)
                    .translationY(0.0f)
                    .setStartDelay(delay)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setInterpolator(new OvershootInterpolator(2.0f))
                    .setDuration(400)
                    .start();
        }
    }

    private void animateCleversLayout(boolean afterIntro, int delay) {
        if (cleversLayout != null) {
            // After the intro it restarts from invisible at 110dp and settles 8dp higher at 102dp,
            // which is its resting offset in every case.
            if (afterIntro) {
                cleversLayout.setAlpha(0.0f);
                cleversLayout.setTranslationY(QuizUtils.dpToPx(110.0f));
            }
            cleversLayout.animate()
                    .alpha(1.0f)
                    .translationY(QuizUtils.dpToPx(102.0f))
                    .setStartDelay(delay)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setInterpolator(new OvershootInterpolator(2.0f))
                    .setDuration(400)
                    .start();
        }
    }

    /**
     * Runs once, when the first batch arrives. The name slides to 72dp after 200ms over 600ms. The
     * title starts at once, the add button after 500ms and the clevers block after 700ms.
     */
    private void playIntroAnimation() {
        if (nameView != null) {
            nameView.animate()
                    .alpha(1.0f)
                    .translationY(QuizUtils.dpToPx(72.0f))
                    .setStartDelay(200)
                    .setInterpolator(new DecelerateInterpolator(2))
                    .setDuration(600)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            nameView.setTag(false);
                            super.onAnimationEnd(animation);
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Locks the scroll handler while the label moves, so swipe
                            // translations do not fight the intro animation. The end listener
                            // unlocks it.
                            nameView.setTag(true);
                            super.onAnimationStart(animation);
                        }
                    })
                    .start();
        }
        animateCleversLayout(false, 700);
        animateTitle(false, 0);
        updateAddButton(500);
        introShown = true;
    }

    private void startLottieAnimation(int delay) {
        // Posted on this view, so the animation starts no earlier than the next message loop pass.
        // Each play gets a random tilt and offset and runs once.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (animationView != null) {
                    animationView.setRotation(QuizUtils.randomFloat(-30.0f, 30.0f));
                    animationView.setTranslationY(QuizUtils.randomFloat(0.0f, 15.0f));
                    animationView.setTranslationX(QuizUtils.randomFloat(-20.0f, 20.0f));
                    animationView.setRepeatCount(0);
                    animationView.playAnimation();
                }
            }
        }, delay);
    }

    public void setCloseButtonClick(OnClickListener listener) {
        if (closeButton != null) {
            closeButton.setOnClickListener(listener);
        }
    }

    /**
     * Despite the name, this sets the pager's exact height rather than a minimum.
     */
    public void setMinHeight(int minHeight) {
        if (viewPager != null) {
            viewPager.getLayoutParams().height = minHeight;
            viewPager.requestLayout();
        }
    }

    /**
     * Finds the page whose tag equals index. instantiateItem stores each page's position in its
     * tag. If that page is not attached, nothing happens, but a recreated page shows the indicator
     * anyway because the request flag is set.
     */
    private void showFriendIndicator(int index) {
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View view = viewPager.getChildAt(i);
            if (view != null) {
                if ((int) view.getTag() == index) {
                    final View indicator = view.findViewById(R.id.friend_indicator);
                    indicator.setVisibility(VISIBLE);
                    indicator.setScaleY(0);
                    indicator.setScaleX(0);
                    // Grows the indicator from 0 to 1.4 in 150ms, then springs both axes back to
                    // 1. The low damping ratio of 0.3 makes it bounce before settling.
                    indicator.animate()
                            .scaleY(1.4f)
                            .scaleX(1.4f)
                            .setDuration(150)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    final SpringAnimation animX = new SpringAnimation(indicator,
                                            DynamicAnimation.SCALE_X, 1);
                                    SpringForce springForce = animX.getSpring();
                                    springForce.setStiffness(200.0f);
                                    springForce.setDampingRatio(0.3f);
                                    animX.start();

                                    final SpringAnimation animY = new SpringAnimation(indicator,
                                            DynamicAnimation.SCALE_Y, 1);
                                    SpringForce springForceY = animY.getSpring();
                                    springForceY.setStiffness(200.0f);
                                    springForceY.setDampingRatio(0.3f);
                                    animY.start();
                                    super.onAnimationEnd(animation);
                                }
                            })
                            .start();
                    break;
                }
            }
        }
    }

    /**
     * Expects payload[0] to be an ArrayList of UserModel and payload[1] to be an int. A missing
     * element or another type throws. The int is added to cleversTotal before the early return, so
     * it counts even when nothing is shown.
     */
    public void setUsers(Object... payload) {
        ArrayList<UserModel> users = (ArrayList<UserModel>) payload[0];
        cleversTotal += (int) payload[1];
        if (viewPager == null || users.size() == 0) {
            return;
        }
        setVisibility(VISIBLE);
        // The first non-empty batch creates the adapter and plays the intro. Later batches append
        // and re-pop the header instead.
        if (adapter == null) {
            this.users = users;
            adapter = new UserPagerAdapter(getContext());
            viewPager.setAdapter(adapter);
            playIntroAnimation();
        } else {
            if (users.size() > 0) {
                this.users.addAll(users);
                adapter.notifyDataSetChanged();
                animateTitle(true, 0);
                animateCleversLayout(true, 0);
            }
        }
        startLottieAnimation(0);
        // Keeps every page alive so that offsets, tags and the friend indicators of all users stay
        // reachable.
        viewPager.setOffscreenPageLimit(this.users.size());
        updateHeaderTexts();
    }

    /**
     * Reads the current pager item, so it reflects the selected user rather than the first user of
     * the new batch.
     */
    private void updateHeaderTexts() {
        if (nameView != null) {
            nameView.setText(users.get(viewPager.getCurrentItem()).getFirstName());
        }
        if (cleversTitleView != null) {
            cleversTitleView.setText(R.string.bump_bonus);
        }
        if (cleversAmountView != null) {
            cleversAmountView.setText(QuizUtils.formatNumber(cleversTotal));
        }
    }

    /**
     * Builds one page per user and staggers each page's entry animation. It is created only after
     * users is set, so getCount can read it.
     */
    private class UserPagerAdapter extends PagerAdapter implements OnClickListener {
        private LayoutInflater inflater;
        /**
         * Highest position already animated. Pages rebuilt after being destroyed, or positions at
         * or below this, appear without the entry animation.
         */
        int lastAnimatedIndex = -1;
        /**
         * Stagger for the next entry animation, 200ms per page. It grows when an animation is
         * scheduled and shrinks when one finishes. For example, three pages built together start
         * at 0, 200 and 400ms, leaving 600, and after each rotation spring ends it drops back to
         * 0.
         */
        int nextAnimationDelay = 0;

        public UserPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Must run before lastAnimatedIndex is raised for this position, or the check below would
         * skip the first animation.
         */
        private void animateItemIn(final View view, int index) {
            if (index <= lastAnimatedIndex) {
                return;
            }
            // Starts the photo invisible, 80dp lower and tilted 45 degrees, then springs
            // translation, scale and rotation back to rest after the current stagger.
            view.setScaleX(0);
            view.setScaleY(0);
            view.setTranslationY(QuizUtils.dpToPx(80.0f));
            view.setRotation(45.0f);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    SpringAnimation transitionX = new SpringAnimation(view, DynamicAnimation.TRANSLATION_Y, 0);
                    SpringForce springForceX = transitionX.getSpring();
                    springForceX.setStiffness(200.0f);
                    springForceX.setDampingRatio(0.7f);
                    transitionX.start();

                    final SpringAnimation scaleX = new SpringAnimation(view, DynamicAnimation.SCALE_X, 1);
                    SpringForce springForce = scaleX.getSpring();
                    springForce.setStiffness(200.0f);
                    springForce.setDampingRatio(0.6f);
                    scaleX.start();

                    final SpringAnimation scaleY = new SpringAnimation(view, DynamicAnimation.SCALE_Y, 1);
                    SpringForce springForceY = scaleY.getSpring();
                    springForceY.setStiffness(200.0f);
                    springForceY.setDampingRatio(0.6f);
                    scaleY.start();

                    final SpringAnimation rotation = new SpringAnimation(view, DynamicAnimation.ROTATION, 0);
                    SpringForce springForceRotation = rotation.getSpring();
                    springForceRotation.setStiffness(200.0f);
                    springForceRotation.setDampingRatio(0.6f);
                    rotation.start();

                    // Only the rotation spring's end frees a stagger slot, so the delay grows back
                    // by exactly 200ms per animated page.
                    rotation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                        @Override
                        public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                            nextAnimationDelay -= 200;
                        }
                    });
                }
            }, nextAnimationDelay);
            nextAnimationDelay += 200;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            UserModel currentUser = users.get(position);
            View view = inflater.inflate(R.layout.see_view_bump_item_big, null);
            CleverImage imageView = (CleverImage) view.findViewById(R.id.image_view);
            ImageView friendsIndicatorView = (ImageView) view.findViewById(R.id.friend_indicator);
            // Restores the indicator for users whose request was already sent, because rebuilt
            // pages start from the layout's default state.
            if (currentUser.isRequestSent()) {
                friendsIndicatorView.setVisibility(VISIBLE);
            }
            imageView.applyCircleStyle();
            String photoUrl = currentUser.getPhotoBig();
            if (photoUrl != null) {
                imageView.loadWithoutDiskCache(photoUrl);
            }
            animateItemIn(imageView, position);
            container.addView(view);
            if (position > lastAnimatedIndex) {
                lastAnimatedIndex = position;
            }
            // The page's position is stored as an Integer. It is read back by onClick and
            // showFriendIndicator.
            view.setTag(position);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return users.get(position).getFirstName();
        }

        @Override
        public void onClick(View v) {
            // Expects the clicked view to carry an Integer position tag, as pages from
            // instantiateItem do.
            int index = (int) v.getTag();
            viewPager.setCurrentItem(index);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Shrinks and dims pages as they move away from the centre, and pulls them inward so that the
     * neighbouring pages stay partly visible.
     */
    private class ZoomPageTransformer implements ViewPager.PageTransformer {
        float minScale = 0.65f;
        float minAlpha = 0.6f;

        /**
         * Equals minScale raised to the power (1 - offset). Called with 1 - |position|, this gives
         * minScale to the power |position|, so the scale is 1 at the centre and 0.65 at one page
         * away.
         */
        private float scaleFor(float offset) {
            return (float) (minScale * Math.pow(minScale, -offset));
        }

        /**
         * Uses the same curve as scaleFor. For example, a page half a page away gets 0.6 to the
         * power 0.5, which is about 0.775 alpha, and scale 0.65 to the power 0.5, which is about
         * 0.806.
         */
        private float alphaFor(float offset) {
            return (float) (minAlpha * Math.pow(minAlpha, -offset));
        }

        @Override
        public void transformPage(View page, float position) {
            // Pages one or more page widths away are held at the minimum values, which match the
            // limits of the curve, so values do not jump at the boundaries.
            if (position <= -1) { // (-Infinity,-1]
                // This page is way off-screen to the left.
                page.setScaleX(minScale);
                page.setScaleY(minScale);
                page.setAlpha(minAlpha);
            } else if (position >= 1) { // [1,Infinity)
                // This page is way off-screen to the right.
                page.setScaleX(minScale);
                page.setScaleY(minScale);
                page.setAlpha(minAlpha);
            } else if (position == 0) { // [0]
                // This page is in the center.
                page.setScaleX(1);
                page.setScaleY(1);
                page.setAlpha(1);
            } else {
                page.setScaleX(scaleFor(1 - Math.abs(position)));
                page.setScaleY(scaleFor(1 - Math.abs(position)));
                page.setAlpha(alphaFor(1 - Math.abs(position)));
            }
            // Moves each page back towards the centre by two thirds of its offset. A neighbour at
            // position 1 on a 300px page is shifted 200px left, so it sits only 100px from the
            // centre page.
            page.setTranslationX(-position * page.getWidth()/1.5f);
        }
    }
}

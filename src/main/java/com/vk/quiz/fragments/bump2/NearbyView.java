/*
 * Shows a bumping animation and text and, while attached to a window, polls the server for nearby
 * users at the last known location. Attaching sets the attached flag and starts getNearby. Each
 * finished request or error schedules the next poll five seconds later, and a missing location
 * retries after one second. Results go to showUsers, which adds a horizontal user list with a
 * label on the first non-empty result and afterwards only swaps its adapter. Detaching clears the
 * flag and cancels the current request.
 */
package com.vk.quiz.fragments.bump2;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.net.GetNearbyUsersRequest;
import api.ApiException;
import api.ApiRequest;
import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.fragments.bump.BumpUsersAdapter;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.location.LocationController;
import com.vk.quiz.widgets.CleverTextView;
import com.vk.quiz.widgets.LottieView;

import java.util.ArrayList;

import models.UserModel;

public class NearbyView extends FrameLayout {

    /**
     * Null until the first non-empty result, then kept for the life of the view.
     */
    private RecyclerView usersList;
    /**
     * True only between onAttachedToWindow and onDetachedFromWindow; the poll steps and callbacks
     * check it before acting.
     */
    private boolean attached = false;
    /**
     * The request in flight or the last one sent; it is cancelled before a new one starts and on
     * detach.
     */
    private GetNearbyUsersRequest nearbyRequest = null;

    public NearbyView(Context context) {
        super(context);

        LinearLayout fillView = new LinearLayout(context);
        fillView.setOrientation(LinearLayout.VERTICAL);

        LottieView bumpAnimation = new LottieView(context);
        bumpAnimation.setAnimation(R.raw.shake_hand);
        fillView.addView(bumpAnimation, new FrameLayout.LayoutParams(-1, QuizUtils.getDimensionPixels(R.dimen.bump_top_animation)));

        CleverTextView title = new CleverTextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, QuizUtils.getDimensionPixels(R.dimen.bump_top_title_size));
        title.setText(R.string.bumping);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
        fillView.addView(title, new LinearLayout.LayoutParams(-1, -2));

        CleverTextView desc = new CleverTextView(context);
        desc.setGravity(Gravity.CENTER);
        desc.setTextColor(Color.WHITE);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, QuizUtils.getDimensionPixels(R.dimen.bump_top_desc_size));
        desc.setAlpha(0.8f);
        desc.setTypeface(Live.getTypeface(Live.FontType.TYPE_REGULAR));
        int offset = QuizUtils.dpToPx(16);
        desc.setPadding(offset, QuizUtils.dpToPx(4), offset, 0);
        desc.setText(R.string.bumping_view_desc);
        fillView.addView(desc, new LinearLayout.LayoutParams(-1, -2));

        // Fills the view from the top; the list and label that showUsers adds later are anchored
        // to the bottom and drawn above it.
        addView(fillView, new FrameLayout.LayoutParams(-1, -1, Gravity.TOP));
    }

    private void getNearby() {
        Location location = LocationController.getCurrent().getLastLocation();
        // Polling runs only while the view is attached. Until a location is known (the controller
        // starts when the screen resumes after the permission prompt), it asks again a second later.
        if (!attached) return;
        if (location == null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    getNearby();
                }
            }, 1000);
            return;
        }

        // Only the newest request is kept; the previous one is cancelled before being replaced.
        if (nearbyRequest != null) nearbyRequest.cancel();

        // Each poll sends the location read at its own start, so a moved device reports its new
        // position.
        nearbyRequest = new GetNearbyUsersRequest(location.getLatitude(), location.getLongitude());
        nearbyRequest.executeAsync(new ApiRequest.RequestListener<ArrayList<UserModel>>() {
            @Override
            public void onComplete(ArrayList<UserModel> models) {
                DebugLog.info("ZenlyLayoutError", String.valueOf(models));
                // A result that arrives after detaching is dropped, and no further poll is
                // scheduled.
                if (!attached) return;
                showUsers(models);
                // Poll again while attached
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getNearby();
                    }
                }, 5000);
            }

            // An error schedules another attempt while attached.
            @Override
            public void onError(ApiException e) {
                DebugLog.error("ZenlyLayoutError", String.valueOf(e));
                if (!attached) return;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getNearby();
                    }
                }, 5000);
            }
        });
    }

    private void showUsers(ArrayList<UserModel> users) {
        if (!attached) return;
        // An empty result leaves any list already shown in place.
        if (users.size() == 0) {
            return;
        }
        if (usersList == null) {
            usersList = new RecyclerView(getContext());
            usersList.setOverScrollMode(OVER_SCROLL_NEVER);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
                @Override
                public boolean supportsPredictiveItemAnimations() {
                    return false;
                }
            };
            layoutManager.setOrientation(LinearLayout.HORIZONTAL);
            usersList.setLayoutManager(layoutManager);
            // Together with the predictive-animation override above, this turns off layout and
            // change animations, so each new adapter simply replaces the rows.
            usersList.setLayoutAnimation(null);
            ((SimpleItemAnimator) usersList.getItemAnimator()).setSupportsChangeAnimations(false);

            // Wraps to its content width, 82dp tall to fit BumpUsersAdapter's items, and centered
            // 52dp above the bottom.
            LayoutParams params = new LayoutParams(-2, QuizUtils.dpToPx(82), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.setMargins(0, 0, 0, QuizUtils.dpToPx(52));
            addView(usersList, params);

            CleverTextView nearby = new CleverTextView(getContext());
            nearby.setText(R.string.close_to_you);
            nearby.setAllCaps(true);
            nearby.setTextColor(Color.WHITE);
            nearby.setGravity(Gravity.CENTER);
            nearby.setAlpha(0.8f);
            nearby.setTextSize(14);
            nearby.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));

            LayoutParams tParams = new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // The list's top edge sits 52 + 82 = 134dp above the bottom, so 150dp places the label
            // just over it.
            tParams.setMargins(0, 0, 0, QuizUtils.dpToPx(150));
            addView(nearby, tParams);

            ArrayList<Animator> animators = new ArrayList<>();
            // The label fades to 0.8, the same dimness as the description, while the list fades to
            // full opacity, both over 320 ms.
            animators.add(ObjectAnimator.ofFloat(nearby, "alpha", 0f, 0.8f));
            animators.add(ObjectAnimator.ofFloat(usersList, "alpha", 0f, 1f));

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animators);
            animatorSet.setDuration(320L);
            animatorSet.start();
        }

        // A new adapter on every result replaces all rows at once; the RecyclerView itself is
        // reused.
        usersList.setAdapter(new BumpUsersAdapter(users));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag must be set before getNearby, which returns at once without it.
        attached = true;

        getNearby();
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;

        // Cancels the request in flight. A runnable already posted stops at the attached check if
        // it runs.
        if (nearbyRequest != null) nearbyRequest.cancel();

        super.onDetachedFromWindow();
    }
}

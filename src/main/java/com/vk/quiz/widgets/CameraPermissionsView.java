/*
 * Builds a full-screen purple intro for camera and location access: a pulsing glow, three dashed
 * rings that spin forever with small dots on their rims, the user's photo in the centre, and title
 * and description text below. init measures the display once to get size, and rebuild drops every
 * child and recreates it, adding a continue button only while camera or coarse location access is
 * missing. The pulse AnimatorSet is kept in a field so attach and detach can restart and cancel
 * it, while the ring spins are view animations on the rings themselves.
 */
package com.vk.quiz.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.PreferenceCache;
import com.vk.quiz.helpers.QuizUtils;

import java.util.ArrayList;
import java.util.List;

import models.UserModel;

public class CameraPermissionsView extends LinearLayout {

    private CleverTextView descriptionView;
    private CleverImage photoView;
    /**
     * Side length in pixels of the outer dashed circle and the glow; the other rings, the photo
     * and the text margin are all derived from it.
     */
    private int size;
    private PermissionListener listener;
    /**
     * Current glow pulse; replaced on each build, cancelled on detach and restarted on attach.
     */
    private AnimatorSet pulseAnimator;


    public CameraPermissionsView(Context context) {
        this(context, null);
    }

    public CameraPermissionsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPermissionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private LayoutInflater inflater;

    private void init() {
        inflater = LayoutInflater.from(getContext());
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFF6F14C9);

        // The cast requires the view to be created with an Activity context; any other Context
        // throws ClassCastException here.
        Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // Two thirds of the screen width using integer division: a 1080px wide display gives 1080
        // - 360 = 720.
        size = point.x - point.x / 3 * 1;

        rebuild();
        setClickable(true);

    }

    /**
     * Spins the view about its centre from angle to 360 for an even index or to -360 for an odd
     * one, repeating forever, so neighbouring rings turn opposite ways. The two-minute base
     * duration is scaled by a random 0.8 to 1.2, giving 96 to 144 seconds per sweep, so the rings
     * drift out of step.
     */
    private void startRotation(View view, int index, float angle) {
        RotateAnimation transform = new RotateAnimation(angle, (index % 2 == 0 ? 360 : -360), Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        transform.setRepeatCount(Animation.INFINITE);
        long ms = 120000;
        ms = (long) (ms * QuizUtils.randomFloat(0.8F, 1.2F));
        transform.setDuration(ms);
        transform.setInterpolator(new LinearInterpolator());
        view.startAnimation(transform);
    }

    private void startPulseAnimation(View view) {
        List<Animator> anims = new ArrayList<>();
        // Alpha keyframes 1, 1, 1, 0 keep the glow opaque for the first two thirds of each cycle
        // and fade it out in the last third while it grows from zero to full scale.
        anims.add(ObjectAnimator.ofFloat(view, "alpha", 1F, 1F, 1F, 0F));
        anims.add(ObjectAnimator.ofFloat(view, "scaleX", 0F, 1));
        anims.add(ObjectAnimator.ofFloat(view, "scaleY", 0F, 1));
        // Repeat is set on each child animator because AnimatorSet itself has no repeat count.
        for (Animator animator : anims) {
            ((ObjectAnimator) animator).setRepeatCount(ObjectAnimator.INFINITE);
        }

        // Cancelling the old set first keeps a rebuild from leaving a second pulse running on a
        // removed view.
        if (pulseAnimator != null)
            pulseAnimator.cancel();
        AnimatorSet set = new AnimatorSet();
        set.playTogether(anims);
        set.setInterpolator(new DecelerateInterpolator(3f));
        set.setDuration(5000);

        pulseAnimator = set;
        set.start();
    }

    /**
     * Sizes below for size = 720: outer circle 720 in an 864 container, middle circle 720/1.3 =
     * 553 in 663, inner circle 720/1.92 = 375 in 450, photo 720/3.7 = 194.
     */
    private void buildLayout() {
        FrameLayout layout = new FrameLayout(getContext());

        FrameLayout.LayoutParams _lp = new FrameLayout.LayoutParams(size, size);
        _lp.gravity = Gravity.CENTER;

        View glowView = new View(getContext());
        glowView.setBackgroundResource(R.drawable.gradient_oval);
        // Starts at zero scale so the glow stays invisible until the pulse grows it.
        glowView.setScaleX(0);
        glowView.setScaleY(0);
        layout.addView(glowView, _lp);
        startPulseAnimation(glowView);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.CENTER;

        FrameLayout ring = new FrameLayout(getContext());


        View circle1 = new View(getContext());
        circle1.setBackgroundResource(R.drawable.ic_dashed_circle);
        ring.addView(circle1, lp);

        // Each ring container is 1.2 times its circle, which leaves room for dots sitting on the
        // rim to be drawn inside the container's bounds.
        FrameLayout.LayoutParams newLp = new FrameLayout.LayoutParams((int) (lp.width * 1.2), (int) (lp.height * 1.2));
        newLp.gravity = Gravity.CENTER;
        layout.addView(ring, newLp);

        // The ring gets a random initial rotation, and the same angle is the start of its spin.
        float angle = QuizUtils.randomFloat(0, 360);
        ring.setRotation(angle);
        startRotation(ring, 0, angle);

        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams((int) (size / 1.3), (int) (size / 1.3));
        lp2.gravity = Gravity.CENTER;


        FrameLayout ring2 = new FrameLayout(getContext());
        View circle2 = new View(getContext());
        circle2.setBackgroundResource(R.drawable.ic_dashed_circle);

        ring2.addView(circle2, lp2);

        FrameLayout.LayoutParams newLp2 = new FrameLayout.LayoutParams((int) (lp2.width * 1.2), (int) (lp2.height * 1.2));
        newLp2.gravity = Gravity.CENTER;
        layout.addView(ring2, newLp2);
        angle = QuizUtils.randomFloat(0, 360);
        ring2.setRotation(angle);

        startRotation(ring2, 1, angle);

        FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams((int) (size / 1.92), (int) (size / 1.92));
        lp3.gravity = Gravity.CENTER;

        FrameLayout ring3 = new FrameLayout(getContext());

        View circle3= new View(getContext());
        circle3.setBackgroundResource(R.drawable.ic_dashed_circle);

        ring3.addView(circle3, lp3);

        FrameLayout.LayoutParams newLp3 = new FrameLayout.LayoutParams((int) (lp3.width * 1.2), (int) (lp3.height * 1.2));
        newLp3.gravity = Gravity.CENTER;
        layout.addView(ring3, newLp3);

        angle = QuizUtils.randomFloat(0, 360);
        ring3.setRotation(angle);

        startRotation(ring3, 2, angle);

        // The upper bound is drawn anew on every iteration
        for (int i = 0; i < QuizUtils.randomInt(4, 8); ++i) {
            View v = new View(getContext());
            v.setBackgroundResource(R.drawable.ic_circle_purple_whiteborder_1);

            int dp = QuizUtils.randomInt(4, 9);
            int px = QuizUtils.dpToPx((float)dp);
            FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(px, px);
            lp4.gravity = Gravity.CENTER;

            // Dots go round-robin to the outer, middle and inner ring.
            int ringIndex = i % 3;
            ViewGroup ringContainer = ringIndex == 0 ? ring : ringIndex == 1 ? ring2 : ring3;
            // A ring's first child is its dashed circle, so half of that circle's width is its
            // radius in pixels.
            float angleOffset = ringContainer.getChildAt(0).getLayoutParams().width / 2;
            float dx = angleOffset, dy = 0;


            // Dots after the first three are rotated to a random spot on their ring
            if (i > 2) {
                float angle2 = QuizUtils.randomFloat(0, 360);
                // Rotates the rim point (radius, 0) by angle2 with the standard 2D rotation; the
                // zero terms are the y of that point.
                dx = (float) (angleOffset * Math.cos(angle2) - 0 * Math.sin(angle2));
                dy = (float) (angleOffset * Math.sin(angle2) + 0 * Math.cos(angle2));
            }

            v.setTranslationX(dx);
            v.setTranslationY(dy);

            // Each dot is centred in its ring and translated out to the rim, so it turns along
            // with the ring's spin.
            ringContainer.addView(v, lp4);
        }

        photoView = new CleverImage(getContext());
        photoView.applyCircleStyle();
        photoView.applyBorderedRounding(QuizUtils.dpToPx(1.5F), Color.WHITE, QuizUtils.dpToPx(200));

        FrameLayout.LayoutParams photoPr = new FrameLayout.LayoutParams((int) (size / 3.7), (int) (size / 3.7));
        photoPr.gravity = Gravity.CENTER;
        layout.addView(photoView, photoPr);
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundResource(R.drawable.camera_permissions_gradient);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);

        CleverTextView titleView = new CleverTextView(getContext());
        titleView.setTextSize(20);
        titleView.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(R.string.find_clovers);
        ll.addView(titleView);

        descriptionView = new CleverTextView(getContext());
        descriptionView.setTextSize(14);
        descriptionView.setTextColor(Color.WHITE);
        descriptionView.setAlpha(0.7F);

        descriptionView.setGravity(Gravity.CENTER);
        descriptionView.setText(R.string.find_clovers_description);
        descriptionView.setPadding(0, QuizUtils.dpToPx(8), 0, 0);
        ll.addView(descriptionView);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int p = QuizUtils.dpToPx(16);
        // The text block starts below the circles: for size 720 the top margin is 360 + 240 = 600.
        int m = (size / 2 + size / 3);
        params.setMargins(p, m, p, 0);
        layout.addView(ll, params);

        // The ring's params are its 1.2x container params, so for size 720 this is 864 - (864 -
        // 720)/3 - 600 = 216, stretching the gradient block down to 816px.
        ll.setMinimumHeight(ring.getLayoutParams().height - (ring.getLayoutParams().height - size) / 3 - m);

        addView(layout);
    }

    private void addPermissionButton() {
        // The button appears when either camera or coarse location access is not granted; with
        // both granted the view has no button and keeps the default description.
        if (ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {

            CleverButton button = new CleverButton(getContext());
            button.setFill(CleverButton.Fill.Yellow);
            button.setText(R.string.continue_text);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            button.setTextColor(ContextCompat.getColor(getContext(), R.color.text_primary));
            button.setAllCaps(false);
            addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, QuizUtils.dpToPx(36)));

            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores true under cam_permissions_intro synchronously, then, if a listener
                    // is set, asks it for camera, coarse location and fine location.
                    PreferenceCache.getInstance().putBooleanSync("cam_permissions_intro", true);

                    if (listener != null)
                        listener.requestPermissions2("android.permission.CAMERA", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
                }
            });

            // Replaces the description that buildLayout just set with the text for the permission
            // case.
            descriptionView.setText(R.string.camera_permission_description);

        }
    }

    /**
     * Removing all children first drops the old button and circles; buildLayout then creates a new
     * photoView with no image, so setUser has to be called again after a rebuild to show a photo.
     */
    public void rebuild() {
        removeAllViews();
        buildLayout();
        addPermissionButton();
    }

    public void setUser(UserModel user) {
        if (user == null)
            return;
        // A null user leaves the current photo as it is.
        photoView.loadWithoutDiskCache(user.getPhotoBig());
    }

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the pulse cancelled on detach; isStarted keeps a set that is already running
        // from being started again.
        if (pulseAnimator != null && !pulseAnimator.isStarted())
            pulseAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling before super stops the endless pulse while the view is off screen.
        if (pulseAnimator != null)
            pulseAnimator.cancel();
        super.onDetachedFromWindow();
    }

    public interface PermissionListener {
        void requestPermissions2(String... permissions);
    }
}

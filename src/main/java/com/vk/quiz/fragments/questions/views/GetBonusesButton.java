/*
 * Builds a rounded pill with a star icon and a one-line label, then collapses it to a 40 dp
 * star-only button after 6 s. In the meantime it keeps drawing attention with a repeating scale
 * pulse. Each pulse reschedules the next from its end callback, but only while pulseAnimator still
 * points at that same animator. Detaching nulls and cancels the current pulse to end the chain,
 * and attaching or becoming visible again starts a new one.
 */
package com.vk.quiz.fragments.questions.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverTextView;

public class GetBonusesButton extends FrameLayout {

    private LinearLayout container;
    private CleverTextView label;
    /**
     * The pulse currently running or scheduled; null means no chain is active. The end callback
     * compares against this field by identity.
     */
    private ValueAnimator pulseAnimator;

    public GetBonusesButton(Context context) {
        this(context, null);
    }

    public GetBonusesButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GetBonusesButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    /**
     * The star, label and container are all created in code. The same 8 dp value serves as the
     * star's vertical margin, the label's side margins, and the padding of both the container and
     * this view.
     */
    private void setupViews() {

        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setBackgroundResource(R.drawable.bg_rounded_blue_green_22);

        View starView = new View(getContext());
        starView.setBackgroundResource(R.drawable.ic_star_yellow_24dp);
        LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(QuizUtils.dpToPx(24), QuizUtils.dpToPx(24));
        int pad = QuizUtils.dpToPx(8);
        starParams.setMargins(0, pad, 0, pad);
        container.addView(starView, starParams);
        container.setPadding(pad, 0, pad, 0);

        label = new CleverTextView(getContext());
        label.setText(R.string.increase_chanses);
        label.setTextColor(Color.WHITE);
        label.setMaxLines(1);
        label.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        LinearLayout.LayoutParams labelProto = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelProto.setMargins(pad, 0, pad, 0);
        container.addView(label, labelProto);

        LayoutParams containerProto = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        containerProto.gravity = Gravity.CENTER_VERTICAL;
        addView(container, containerProto);

        setPadding(pad, pad, pad, pad);
        // Turning off padding clipping lets the container scale past its bounds into the padding
        // while pulsing.
        setClipToPadding(false);

        // This first pulse sets pulseAnimator while the view is still unattached, so
        // onAttachedToWindow does not start a second chain.
        collapse();
        pulse(2000);
    }

    /**
     * After 6 s, the label fades out over 150 ms. The width animation starts once the fade is done
     * and narrows the container from its current width to 40 dp over 500 ms.
     */
    public void collapse() {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                if (label != null && getContext() != null && container != null) {
                    label.animate().alpha(0).setDuration(150).start();

                    // If the container has not been laid out yet, getWidth() is 0 and the width
                    // grows from 0 to 40 dp instead.
                    ValueAnimator animator = ValueAnimator.ofInt(container.getWidth(), QuizUtils.dpToPx(40));
                    animator.setStartDelay(150);
                    animator.setDuration(500);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            if (container != null) {
                                LayoutParams params = (LayoutParams) container.getLayoutParams();
                                params.width = (int) animation.getAnimatedValue();
                                // Centre gravity is set on every frame so the narrowing pill stays
                                // centred in this view.
                                params.gravity = Gravity.CENTER;
                                container.setLayoutParams(params);
                            }
                        }
                    });
                    animator.setInterpolator(new DecelerateInterpolator(2f));
                    animator.start();
                }
            }
        }, 6000);
    }

    private void pulse(int delay) {

        // The chain ends if the view is not visible when a pulse is due; setVisibility and
        // onAttachedToWindow restart it.
        if (getContext() == null || container == null || getVisibility() != VISIBLE) {
            pulseAnimator = null;
            return;
        }

        // Scales the container up to 1.1 and back, after the given delay and over the default
        // animator duration.
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(1.0f, 1.1f, 1.0f);
        scaleAnimator.setStartDelay(delay);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (container != null) {
                    container.setScaleX((float) animation.getAnimatedValue());
                    container.setScaleY((float) animation.getAnimatedValue());
                }
            }
        });
        scaleAnimator.setInterpolator(new OvershootInterpolator(2f));
        scaleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Reschedules from onAnimationEnd unless this animator was cancelled on detach.
                // Each pulse waits 10 s before the next.
                if (pulseAnimator == animation) {
                    pulse(10000);
                }
            }
        });
        pulseAnimator = scaleAnimator;
        scaleAnimator.start();
    }

    /**
     * Restarts the chain only when the view is attached and no pulse is pending. Hiding the view
     * does not cancel a running pulse; the chain stops when the next pulse finds the view not
     * visible.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE && pulseAnimator == null && getWindowToken() != null) {
            pulse(2000);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pulseAnimator == null) {
            pulse(2000);
        }
    }

    /**
     * pulseAnimator is nulled before cancel because cancelling fires onAnimationEnd. By then the
     * identity check fails, so no new pulse is scheduled.
     */
    @Override
    protected void onDetachedFromWindow() {
        ValueAnimator animator = pulseAnimator;
        pulseAnimator = null;
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

}

/*
 * Small status badge that inflates the stream_loader layout into itself, with a blinking loading
 * view and an equalizer view drawn by LoadingBarsDrawable. setState moves between IDLE, LOADING
 * and PLAYING. IDLE shrinks the badge to zero size. The other two states grow it from zero to a 17
 * dp square and show either the blinking view or the running equalizer, never both. Resizing runs
 * through a 300 ms decelerating SizeAnimation, or writes the layout params directly when animation
 * is off.
 */
package com.vk.quiz.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.vk.quiz.R;
import com.vk.quiz.fragments.lists.common.elements.StreamView;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.SizeAnimation;

public class StreamLoader extends FrameLayout {

    private LoadingBarsDrawable equalizer;
    private FrameLayout equalizerView;
    private FrameLayout loadingView;
    private Animation blinkAnimation;
    private SizeAnimation widthAnimation;
    /**
     * Starting at IDLE means a first setState(IDLE) returns at once and leaves the size untouched.
     */
    private StreamView.State state = StreamView.State.IDLE; // Initial state

    public StreamLoader(Context context) {
        super(context);
        init(context);
    }

    public StreamLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StreamLoader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StreamLoader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.stream_loader, this, true);

        // Fills the parent as RecyclerView params; setState later writes fixed sizes into whatever
        // params object the view holds at that time.
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 4 dp padding on every side, scaled through the context.
        int paddingEq = QuizUtils.dpToPxScaled(4, getContext());
        setPadding(paddingEq, paddingEq, paddingEq, paddingEq);

        equalizerView = (FrameLayout) v.findViewById(R.id.streamLoaderEq);
        loadingView = (FrameLayout) v.findViewById(R.id.streamLoaderProgress);

        equalizer = new LoadingBarsDrawable(getContext());
        // The equalizer bars are drawn in opaque white.
        equalizer.withColor(0xFFFFFFFF);
        equalizerView.setBackground(equalizer);

        // One SizeAnimation on this view is reused for every resize, changing width and height
        // together.
        widthAnimation = new SizeAnimation(this);
        widthAnimation.setDuration(300);
        widthAnimation.setInterpolator(new DecelerateInterpolator());

        // Loaded once and reused each time LOADING is entered.
        blinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loader_blink);
    }

    public void setState(StreamView.State state, boolean animate) {
        // A repeated state does nothing, so toggling visibility and animations happens only on
        // real transitions.
        if (state == this.state) {
            DebugLog.info(getClass().getName(), "iyaydfg OLD state return");
            return;
        }
        DebugLog.info(getClass().getName(), "iyaydfg NEW state");

        DebugLog.info(getClass().getName(), "iyaydfg setState state=" + state.name());
        DebugLog.info(getClass().getName(), "iyaydfg setState this.getWidth()=" + this.getWidth() + " this.getHeight()=" + this.getHeight());

        this.state = state;

        int toWidth = 0;
        int toHeight = 0;
        boolean needResize = false;

        // IDLE targets 0×0 and resizes only when the badge is visibly wide. When the width is
        // already 0, any size animation is cancelled and cleared instead.
        if (this.state == StreamView.State.IDLE) {
            toWidth = 0;
            if (getWidth() > 0) {
                toHeight = 0;
                needResize = true;
            } else {
                widthAnimation.cancel();
                clearAnimation();
                needResize = false;
            }
        } else {
            // Non-idle states target a 17 dp square and resize only from width 0, so switching
            // between LOADING and PLAYING keeps the current size.
            toWidth = QuizUtils.dpToPxScaled(17, getContext());
            toHeight = QuizUtils.dpToPxScaled(17, getContext());
            if (this.getWidth() == 0) {
                needResize = true;
            } else {
                needResize = false;
            }
            if (this.state == StreamView.State.LOADING) {
                // LOADING restarts the blink on the loading view, stops the equalizer and shows
                // only the loading view.
                loadingView.setAnimation(blinkAnimation);
                blinkAnimation.reset();
                equalizer.stop();
                loadingView.setVisibility(View.VISIBLE);
                equalizerView.setVisibility(View.GONE);

            } else if (this.state == StreamView.State.PLAYING) {
                // PLAYING removes the blink, starts the equalizer bars and shows only the
                // equalizer view.
                loadingView.clearAnimation();
                blinkAnimation.cancel();
                equalizer.start();
                loadingView.setVisibility(View.GONE);
                equalizerView.setVisibility(View.VISIBLE);
            }
        }

        DebugLog.info(getClass().getName(), "iyaydfg setState toWidth=" + toWidth + " toHeight=" + toHeight + " needResize=" + needResize + " animate=" + animate);

        // The animated path cancels and resets any earlier resize, then runs from the current size
        // to the target, e.g. 0×0 to 17 dp when leaving IDLE. Without animation the target goes
        // straight into the layout params.
        if (needResize) {
            if (animate) {
                clearAnimation();
                widthAnimation.cancel();
                widthAnimation.reset();
                widthAnimation.setSizes(this.getWidth(), toWidth, this.getHeight(), toHeight);
                this.startAnimation(widthAnimation);
            } else {
                ViewGroup.LayoutParams lp = this.getLayoutParams();
                lp.width = toWidth;
                lp.height = toHeight;
                this.setLayoutParams(lp);
            }
        }
    }
}

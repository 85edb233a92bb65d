/*
 * Pops up a one-line label that starts as a 48 dp circle scaled from zero, widens to fit its text,
 * shakes, and can shrink back out. show measures the text, then runs an expand animator, an
 * optional delayed collapse and a shake; the expand and collapse feed a 0 to 100 progress value
 * into setAnimationParams, which derives scale, width, pivot and drawable alpha from it. Every
 * started animator is kept in animators so cancelAnimations can stop them together and restore the
 * padding the shake moves.
 */
package com.vk.quiz.fragments.questions.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;

import java.util.ArrayList;

public class Popup extends AppCompatTextView {
    /**
     * Horizontal padding in px from updatePadding; the horizontal shake offsets around this value.
     */
    private int padding;
    private int minSize = 0;
    private ArrayList<Animator> animators = new ArrayList<>();
    /**
     * Full expanded width in px, measured in show and reached as progress goes from 80 to 100.
     */
    private float textWidth = 0;
    /**
     * Copies typeface and text size only at init, so show measures with those even if they change
     * later.
     */
    private TextPaint textPaint;

    public Popup(Context context) {
        super(context);
        init();
    }

    public Popup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Popup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init(){
        minSize = QuizUtils.dpToPxScaled(48, getContext());
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        setTextColor(ContextCompat.getColor(getContext(), R.color.text_primary));
        setSingleLine(true);
        setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
        updatePadding();
        setMinHeight(minSize);

        setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.bg_question_button_checked);

        // Starts at zero scale, so the view stays invisible until show runs.
        resetScale();
        textPaint = new TextPaint();
        textPaint.setTypeface(getTypeface());
        textPaint.setTextSize(getTextSize());

        // Gives show() and playCollapse() layout params to write to even before the view is added to
        // a parent.
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, minSize));
    }


    /**
     * Scale is progress / 100. Above 80 the last fifth maps to 0..1: progress 90 gives scaledSize
     * 0.5, so with minSize 144 and textWidth 400 the width is 256 * 0.5 + 144 = 272 px and the
     * drawable alpha 127. The pivot is the centre of the right-hand circle, so the label widens
     * leftward from its right end.
     */
    private void setAnimationParams(float progress){
        float scale =  1 * progress / 100;
        setScaleX(scale);
        setScaleY(scale);
        ViewGroup.LayoutParams params = getLayoutParams();

        Drawable compoundDrawable = getCompoundDrawable();

        if(progress > 80){
            float expandProgress = 100 - progress;
            float size = expandProgress / 20;
            float scaledSize = 1 - size;
            params.width = (int)((textWidth - minSize) * scaledSize  + minSize);
            setPivotY(minSize / 2);
            setPivotX((float) params.width - minSize / 2);
            if(compoundDrawable != null)
                compoundDrawable.setAlpha((int)(255 * scaledSize));
        }else {
            params.width = minSize;
            setPivotY(minSize / 2);
            setPivotX(minSize / 2);
            if(compoundDrawable != null)
                compoundDrawable.setAlpha(0);
        }
        setLayoutParams(params);
    }

    /**
     * Checks the left drawable (index 0), then the right one (index 2); top and bottom are
     * ignored.
     */
    private Drawable getCompoundDrawable(){
        Drawable[] drawables = getCompoundDrawables();
        if(drawables[0] != null)
            return drawables[0];
        if(drawables[2] != null)
            return drawables[2];
        return null;
    }

    private boolean hasCompoundDrawable(){
        return getCompoundDrawable() != null;
    }

    public void show(boolean horizontal, long delay, boolean shouldPulse){
        cancelAnimations();
        resetScale();
        textWidth = textPaint.measureText(getText().toString()) + getPaddingRight() + getPaddingLeft() + (hasCompoundDrawable() ? QuizUtils.dpToPx(36) : 0);

        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = minSize;
        params.width = minSize;

        invalidate();

        ValueAnimator valueAnimator =  ValueAnimator.ofFloat(0, 100);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float progress = (float)animator.getAnimatedValue();
                setAnimationParams(progress);
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator(3));
        valueAnimator.setDuration(500);
        valueAnimator.setStartDelay(delay);
        valueAnimator.start();
        animators.add(valueAnimator);

        // The collapse is started now; its 2500 ms delay counts from this call, not from the end
        // of show's own delay.
        if(shouldPulse)
            playCollapse(true);

        playShake(horizontal, delay);
    }

    /**
     * Hides the popup. The keyframes 100→90→80→70→0 are evenly spaced 125
     * ms apart, so the width collapses to a circle in the first 250 ms and the scale then drops to
     * 0.
     */
    public void playCollapse(boolean delayed){
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = minSize;
        params.width = minSize;

        invalidate();

        ValueAnimator valueAnimator =  ValueAnimator.ofFloat(100,
                90, 80, 70, 0);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float progress = (float)animator.getAnimatedValue();
                setAnimationParams(progress);
            }
        });

        valueAnimator.setDuration(500);
        if(delayed)
            valueAnimator.setStartDelay(2500);
        valueAnimator.start();
        animators.add(valueAnimator);
    }

    private void playShake(final boolean horizontal, long delay){
        int offset = QuizUtils.dpToPxScaled(3, getContext());

        // Offsets swing around zero and end at zero, so padding is back at rest when the shake
        // finishes.
        ValueAnimator anim = ValueAnimator.ofFloat(0, -offset, 0, offset, 0, -offset, 0);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float shift = (Float) animation.getAnimatedValue();
                // The two sides move in opposite directions, so their sum stays 2 * padding and
                // the width holds while the text shifts.
                if(horizontal)
                    setPadding((int) (padding + shift), 0, (int) (padding - shift), 0);
                else
                    setPadding(getPaddingLeft(), (int) shift, getPaddingRight(), (int)-shift);
            }
        });
        anim.setDuration(800);
        anim.setStartDelay(delay);
        anim.start();
        animators.add(anim);
    }

    /**
     * Cancelling can leave the shake mid-offset, so padding is reset once all animators stop.
     */
    public void cancelAnimations(){
        for (Animator animator: animators) {
            animator.cancel();
        }
        animators.clear();
        updatePadding();
    }

    private void updatePadding(){
        padding = QuizUtils.dpToPxScaled(16, getContext());
        setPadding(padding, 0, padding, 0);
    }

    public void resetScale(){
        setScaleX(0);
        setScaleY(0);
    }
}

/*
 * A FrameLayout that stacks a horizontal ProgressBar, filling the whole view, under a bold
 * TextView label, and acts as a button that counts down. startProgress runs a linear 0–100
 * animation over the given number of seconds. While it runs, the label shows the text followed by
 * the whole seconds left, and a runnable is posted to report onTimeout when the same time has
 * passed. A click sets the shared clicked flag, so that pending timeout returns quietly, and then
 * notifies the ProgressListener and the plain click listener in that order. cancelProgress stops
 * the animator, drops every pending callback and clears the flag.
 */
package com.vk.quiz.widgets;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ProgressButton extends FrameLayout {

    /**
     * onClicked fires on every click, before the separate OnClickListener; onTimeout fires only
     * when the countdown ends with no click since it started.
     */
    public interface ProgressListener {
        void onTimeout();
        void onClicked();
    }

    private ProgressListener listener;
    private OnClickListener clickListener;
    private ProgressBar progressBar;
    private TextView label;
    /**
     * Base label text; updateLabel may append a seconds count to it.
     */
    private CharSequence text = "";
    /**
     * Last value pushed to the bar, kept so that repeated values are skipped.
     */
    private int progress = 0;
    private ValueAnimator progressAnimator;
    /**
     * Written by the click handler and read and reset by the timeout runnable, so one click
     * swallows one onTimeout.
     */
    private boolean clicked = false;
    /**
     * Zero means no icon; any other value turns off the seconds suffix in updateLabel.
     */
    private int iconRes = 0;

    public ProgressButton(Context context) {
        super(context);
        init(null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs){
        // The bar gets the same attrs as this view; max 100 matches the 0..100 range of the
        // animator.
        progressBar = new ProgressBar(getContext(), attrs, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_button_progress));
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The label is also built from this view's attrs, so XML text attributes apply to it.
        label = new TextView(getContext(), attrs);
        label.setGravity(Gravity.CENTER);
        int dp24 = QuizUtils.dpToPx(24);
        label.setPadding(dp24, 0, dp24, 0);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        label.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));

        // This handler takes the view's own click slot, so outside code must use setClickListener;
        // calling setOnClickListener would replace it and clicked would never be set.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = true;
                if(listener != null)
                    listener.onClicked();

                if(clickListener != null){
                    clickListener.onClick(v);
                }
            }
        });
    }

    /**
     * Puts the icon at the label's right end with a 4 dp gap and narrower padding (16 dp left, 8
     * dp right); from now on updateLabel shows only the text, starting with the next label update.
     */
    public void setDrawable(int res){
        iconRes = res;

        label.setCompoundDrawablePadding(QuizUtils.dpToPx(4));
        label.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), iconRes), null);

        label.setPadding(QuizUtils.dpToPx(16), 0, QuizUtils.dpToPx(8), 0);
    }

    public void setListener(ProgressListener listener){
        this.listener = listener;
    }

    public void setClickListener(OnClickListener clickListener){
        this.clickListener = clickListener;
    }

    /**
     * A running animator is cancelled and dropped, and the timeout runnable posted by
     * startProgress is removed along with the click that would have skipped it.
     */
    public void cancelProgress() {
        // Only a running animator is cancelled and cleared; a finished one stays referenced until
        // startProgress replaces it.
        if(progressAnimator != null && progressAnimator.isRunning()){
            progressAnimator.cancel();
            progressAnimator = null;
        }
        // A null token removes every callback and message posted to this handler, including the
        // timeout runnable.
        handler.removeCallbacksAndMessages(null);
        clicked = false;
    }

    /**
     * Created on the thread that builds the view and bound to its looper; startProgress posts to
     * it and cancelProgress clears it.
     */
    Handler handler = new Handler();
    /**
     * Seconds become milliseconds for both the animator and the timeout: 5 gives 5000 ms, and the
     * label starts as text plus 5.
     */
    public void startProgress(final long seconds){
        long duration = seconds * 1000;
        progressAnimator = ValueAnimator.ofInt(0, 100);
        progressAnimator.setDuration(duration);
        updateLabel(seconds);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Count of whole seconds already shown as elapsed, kept separately by each animator.
            int count = 0;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (int) animation.getAnimatedValue();
                setProgress(val);

                // The label drops by one each time progress reaches another 100 / seconds. For
                // seconds = 3: at 34 it shows 2, at 67 it shows 1, and at 100 it shows 0, which
                // is plain text.
                while((long) val * seconds >= 100L * (count + 1)){
                    // Looping instead of a single check lets one late frame that jumps past
                    // several thresholds still step the label through each of them.
                    count++;
                    updateLabel(seconds - count);
                }
            }
        });
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();

        // Fires after the same duration as the animation; if a click came first it only resets the
        // flag and returns.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(clicked){
                    clicked = false;
                    return;
                }
                if(listener != null){
                    listener.onTimeout();
                }
            }
        }, duration);
    }

    /**
     * Shows the text without a number, because updateLabel(0) takes the plain branch.
     */
    public void setText(CharSequence text){
        this.text = text;
        updateLabel(0);
    }

    public void setText(int id){
        setText(getResources().getString(id));
    }

    public void setTypeface(Typeface typeface){
        label.setTypeface(typeface);
    }

    /**
     * Equal values return early; the assignment inside the call updates the field and the bar
     * together.
     */
    public void setProgress(int progress) {
        if(this.progress == progress)
            return;
        progressBar.setProgress(this.progress = progress);
    }

    /**
     * toSeconds truncates, so 2999 ms shows 2, and anything under 1000 ms shows only the text.
     */
    public void setSecondsLeft(long milliseconds){
        updateLabel(TimeUnit.MILLISECONDS.toSeconds(milliseconds));
    }

    public int getProgress() {
        return progress;
    }

    /**
     * The suffix appears only with no icon and a positive count: text "Go" and 3 give "Go 3", with
     * the digits formatted for the default locale.
     */
    private void updateLabel(long seconds){
        if(iconRes == 0 && seconds > 0){
            label.setText(String.format(Locale.getDefault(), "%s %d", text, seconds));
        }else{
            label.setText(text);
        }
    }
}

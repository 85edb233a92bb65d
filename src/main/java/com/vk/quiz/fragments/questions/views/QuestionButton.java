/*
 * A quiz answer button that shows an answer's text, lets the player pick it once, and then shows
 * results: a clipped progress bar, an animated answer count, and up to three overlapping friend
 * avatars. The host wires it through QuestionButtonListener, calls setText, and later calls
 * animateProgress and setAnsweredCount to reveal the outcome. Tap handling runs on three flags:
 * clickDisabled, clickable and checked. The flags enabled and checked decide which background
 * updateBackground applies. Friends passed to addFriend before they are live wait in a list until
 * animateProgressWithReset marks them live and pushes them into the avatar stack. startShake and
 * startPulse share one animator set, so stopShake ends either.
 */
package com.vk.quiz.fragments.questions.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.support.annotation.Keep;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.fragments.see.pages.chat.elements.CommentChat;
import com.vk.quiz.helpers.SoundPlayer;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.CleverTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import models.SQFriend;

public class QuestionButton extends FrameLayout implements View.OnClickListener {
    private CleverTextView textView;
    private CleverTextView counterView;
    private View progressView;
    private FrameLayout dataContainer;
    private FriendsStack friendsStack;
    /**
     * Set once the player picks this button. It picks the background and, in
     * animateProgressWithReset, the incorrect-progress color.
     */
    private boolean checked = false;
    /**
     * One-shot gate for onClick: true accepts an answer, false turns taps into onWrongClick. It is
     * separate from View's own clickable property, which setEnabled sets.
     */
    private boolean clickable = false;
    /**
     * When true, onClick returns before any listener callback, unlike clickable being false, which
     * still reports onWrongClick.
     */
    private boolean clickDisabled = false;
    private QuestionButtonListener listener;
    /**
     * Backs the overridden isEnabled/setEnabled; when false the disabled background wins over
     * checked.
     */
    private boolean enabled = true;
    Drawable normalBackground;
    Drawable checkedBackground;
    Drawable disabledBackground;
    private int textColor;
    /**
     * Screen width minus 80dp, the limit fitText shrinks text to fit.
     */
    private int maxTextWidth;
    /**
     * Shared by startShake and startPulse, and cancelled by stopShake; distinct from the animator
     * set inside FriendsStack.
     */
    private AnimatorSet animatorSet;
    private Vibrator vibrator;
    /**
     * Friends that were not live when added; animateProgressWithReset marks them live and hands
     * them to the stack.
     */
    private List<SQFriend> pendingFriends = new ArrayList<>();

    ClipDrawable correctProgressDrawable;
    ClipDrawable incorrectProgressDrawable;
    ClipDrawable normalProgressDrawable;

    /**
     * Every avatar is a 26dp square, each placed 16dp right of the previous one, so neighbours
     * overlap by 10dp.
     */
    private static final int avatarSize = QuizUtils.dpToPx(26.0F);
    private static final int avatarOverlap = QuizUtils.dpToPx(16.0F);
    private static final int cellPadding = QuizUtils.dpToPx(2.0F);

    public QuestionButton(Context context) {
        super(context);
        init();
    }

    public QuestionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QuestionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The context must be an Activity, because the cast below reads the display size from its
     * window manager.
     */
    private void init() {
        setOnClickListener(this);
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        textColor = ContextCompat.getColor(getContext(), R.color.text_primary);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.question_button_view, this);
        dataContainer = (FrameLayout) findViewById(R.id.question_data);
        textView = (CleverTextView) findViewById(R.id.text);
        textView.setSelected(true);
        counterView = (CleverTextView) findViewById(R.id.counter);
        progressView = findViewById(R.id.progress_view);
        friendsStack = new FriendsStack(getContext());
        dataContainer.addView(friendsStack, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, avatarSize, Gravity.END));

        // newDrawable builds a separate instance from the shared constant state, so setLevel on
        // these clips does not change other users of the same resource.
        correctProgressDrawable = (ClipDrawable)ContextCompat.getDrawable(getContext(), R.drawable.bg_question_button_progress_highlighted_correct).getConstantState().newDrawable();
        incorrectProgressDrawable = (ClipDrawable)ContextCompat.getDrawable(getContext(), R.drawable.bg_question_button_progress_highlighted_incorrect).getConstantState().newDrawable();
        normalProgressDrawable = (ClipDrawable)ContextCompat.getDrawable(getContext(), R.drawable.bg_question_button_progress_normal).getConstantState().newDrawable();

        normalBackground = ContextCompat.getDrawable(getContext(), R.drawable.bg_question_button);
        disabledBackground = ContextCompat.getDrawable(getContext(), R.drawable.bg_question_button_disabled);
        checkedBackground = ContextCompat.getDrawable(getContext(), R.drawable.bg_question_button_checked);
        // Must run after the progress drawables and counterView are assigned, since reset(false)
        // sets their levels and visibility.
        reset(false);
        Activity activity = (Activity) getContext();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        maxTextWidth = size.x - QuizUtils.dpToPx(80.0F);
    }

    public void setDisableClick(boolean disabled) {
        clickDisabled = disabled;
    }

    /**
     * Ignores null. A live friend goes to the stack through Live.post; any other is queued until
     * animateProgressWithReset releases the queue.
     */
    public void addFriend(final SQFriend friend) {
        if (friend == null) {
            return;
        }
        if (!friend.isLive()) {
            pendingFriends.add(friend);
        } else {
            Live.post(new Runnable() {
                @Override
                public void run() {
                    friendsStack.addFriend(friend);
                }
            });
        }
    }

    public void clearFriends() {
        pendingFriends.clear();
        friendsStack.clear();
    }

    @Override
    public void onClick(View v) {
        if (clickDisabled) {
            return;
        }
        QuizUtils.noop("Button click attempt");
        if (clickable) {
            QuizUtils.noop("Button is clickable");
            checked = true;
            updateBackground();
            setIsClickable(false);
            if (listener != null) {
                listener.onAnswered(getId());
            }
            SoundPlayer.getInstance().play(getContext(), R.raw.select);
        } else {
            QuizUtils.noop("Button is NOT clickable");
            if (listener != null) {
                listener.onWrongClick();
            }
        }
    }

    public void setListener(QuestionButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Avatar view that always measures to exactly avatarSize, whatever its parent asks.
     */
    private class FriendCell extends CleverImage {
        FriendCell(Context context) {
            super(context);
            this.setBackgroundResource(R.drawable.circle_white);
            this.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY));
        }

        @Override
        @Keep
        public void setScale(float scale) {
            super.setScaleX(scale);
            super.setScaleY(scale);
        }

        @Override
        @Keep
        public float getScale() {
            return super.getScaleX();
        }
    }

    /**
     * Shows at most three avatars at rest. Adding a fourth fades and shrinks the oldest during a
     * 200ms animation, and relayout then removes it. Adds that arrive mid-animation queue in this
     * class's own pendingFriends and run one by one as each animation ends.
     */
    private class FriendsStack extends FrameLayout {
        private AnimatorSet animatorSet;
        private boolean animating = false;
        private List<SQFriend> pendingFriends = new ArrayList<>();

        public FriendsStack(Context context) {
            super(context);
            this.setPadding(0, 0, cellPadding, 0);
        }

        /**
         * Cancelling first keeps a running animation from touching views after they are removed.
         * The counter padding drops to 0 because no avatars remain.
         */
        void clear() {
            if (animatorSet != null) {
                animatorSet.cancel();
                animatorSet = null;
            }
            animating = false;
            pendingFriends.clear();
            counterView.setPaddingRight(0);
            removeAllViews();
        }

        void addFriend(final SQFriend friend) {
            if (friend == null) {
                return;
            }
            if (animating) {
                pendingFriends.add(friend);
                return;
            }
            if (animatorSet != null) {
                animatorSet.cancel();
                animatorSet = null;
            }
            // Settles leftover cells, margins and scale before the new cell's margin is taken from
            // the child count.
            relayout();
            animating = true;
            FriendCell cell = new FriendCell(getContext());
            cell.applyCircleStyle();
            cell.setPlaceholder(CommentChat.getPlaceholder());
            cell.loadImage(friend.getPhoto());
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // With three cells at 0, 16 and 32dp, a fourth lands at 48dp.
            layoutParams.setMargins(avatarOverlap * getChildCount(), 0, 0, 0);
            addView(cell, layoutParams);
            ArrayList<Animator> animators = new ArrayList<>();

            for (int i = 0; i < getChildCount(); ++i) {
                FriendCell f = (FriendCell) getChildAt(i);
                // Every cell starts one overlap step to the right and slides back to 0, so the row
                // appears to shift left as the new avatar grows in.
                f.setTranslationX(avatarOverlap);
                // With four cells, index 0 is the one leaving. It fades, shrinks and moves right
                // by avatarSize until relayout removes it.
                if (getChildCount() > 3 && i == 0) {
                    animators.add(ObjectAnimator.ofFloat(f, "alpha", 1f, 0f));
                    animators.add(ObjectAnimator.ofFloat(f, "scale", 1f, 0f));
                    animators.add(ObjectAnimator.ofFloat(f, "translationX", avatarSize));
                } else if (i >= getChildCount() - 1) {
                    animators.add(ObjectAnimator.ofFloat(f, "alpha", 0f, 1f));
                    animators.add(ObjectAnimator.ofFloat(f, "scale", 0f, 1f));
                    animators.add(ObjectAnimator.ofFloat(f, "translationX", 0f));
                } else {
                    animators.add(ObjectAnimator.ofFloat(f, "translationX", 0f));
                }
            }
            // Counter padding animates in step with the avatars so the text stays clear of the
            // stack.
            animators.add(ObjectAnimator.ofFloat(counterView, "paddingRight", counterView.getPaddingRight(), computeRightPadding()));
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(animators);
            animatorSet.setDuration(200);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                // Reset the state before taking the next queued friend, because addFriend would
                // queue it again while animating is still true.
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    relayout();
                    animatorSet = null;
                    animating = false;
                    if (pendingFriends.size() > 0) {
                        addFriend(pendingFriends.remove(0));
                    }
                }
            });
            animatorSet.start();
        }

        /**
         * Removes the oldest cell past three, restores full scale and alpha, and rebuilds margins
         * from indices: cells at 16, 32 and 48dp move to 0, 16 and 32dp.
         */
        private void relayout() {
            if (getChildCount() > 3) {
                removeViewAt(0);
            }
            for (int i = 0; i < getChildCount(); ++i) {
                FriendCell f = (FriendCell) getChildAt(i);
                f.setScale(1f);
                f.setAlpha(1f);
                LayoutParams fLayoutParams = (LayoutParams) f.getLayoutParams();
                fLayoutParams.leftMargin = i * avatarOverlap;
                f.requestLayout();
            }
            counterView.setPaddingRight(computeRightPadding());
        }

        public int computeRightPadding() {
            if (getChildCount() == 0) {
                return 0;
            }
            // The space grows with the avatar count and is capped at 58dp. Zero avatars need 0,
            // one needs 26dp, two need 42dp, and three would need 63dp, so they get 58dp.
            return Math.min(QuizUtils.dpToPx(58.0F), getChildCount() <= 1 ? avatarSize : QuizUtils.dpToPx(21.0F) * getChildCount());
        }

        @Override
        public void onDetachedFromWindow() {
            clear();
            super.onDetachedFromWindow();
        }
    }

    /**
     * Only the normal state restores the primary text color; the disabled and checked states leave
     * the color as is.
     */
    private void updateBackground() {
        if (!enabled) {
            setBackground(disabledBackground);
            return;
        }
        if (checked) {
            setBackground(checkedBackground);
        } else {
            setBackground(normalBackground);
            textView.setTextColor(textColor);
        }
    }

    public void setIsClickable(boolean c) {
        clickable = c;
    }

    public void animateIn(long duration, long delay) {
        setAlpha(0f);
        setTranslationY(QuizUtils.dpToPx(30.0F));
        // Starts 30dp lower and transparent, then rises and fades in. A negative delay is clamped
        // to 0.
        animate().alpha(1f).translationY(0f).setInterpolator(new DecelerateInterpolator(2f))
                .setDuration(duration)
                .setStartDelay(delay < 0L ? 0L : delay).start();
    }

    /**
     * With true, only checked is cleared. With false, checked is left alone, and the background,
     * clickability, progress levels, scale and counter visibility return to their starting state.
     */
    public void reset(boolean keepChecked) {
        if (keepChecked) {
            checked = false;
        } else {
            updateBackground();
            setIsClickable(true);

            correctProgressDrawable.setLevel(0);
            incorrectProgressDrawable.setLevel(0);
            normalProgressDrawable.setLevel(0);

            setScaleX(1f);
            setScaleY(1f);
            counterView.setVisibility(View.GONE);
        }
    }

    public void setAnsweredCount(final int count) {
        counterView.setVisibility(View.VISIBLE);
        counterView.setText("");
        // The exponent picks the thousands group, capped at 6. For 2500, log(2500)/log(1000) is
        // about 1.13, so the exponent is 1, the target is 2.5, and the final text reads "2.5 K".
        final int exponent = Math.min(6, (int) (Math.log(count) / Math.log(1000)));
        float finalCount = (float) (count / Math.pow(1000, exponent));
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, finalCount);
        // This 700ms delay matches the progress bar's start delay after a reset, so both reveal
        // together.
        valueAnimator.setStartDelay(700);
        valueAnimator.setDuration(800);
        valueAnimator.setInterpolator(new DecelerateInterpolator(2f));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float number = ((Float) animation.getAnimatedValue());
                try {
                    // Counts under 1000 always show the exact number; only larger counts animate
                    // the scaled value with its suffix. Formatting failures are swallowed, leaving
                    // the previous text.
                    String valueString = count < 1000 ? String.valueOf(count) : String.format(Locale.getDefault(), "%.1f %c", number, "KMGTPE".charAt(exponent - 1));
                    // A middle-dot separator is added only while avatars are shown beside the
                    // counter.
                    counterView.setText(String.format("%s %s", valueString, friendsStack.getChildCount() == 0 ? "" : "\u00B7 "));
                } catch (Throwable t) {
                    // pass.
                }
            }
        });
        valueAnimator.start();
    }

    public void pressDown() {
        animate().scaleX((float) 0.9).scaleY((float) 0.9).setStartDelay(0).setDuration(500).start();
    }

    public void dim() {
        animate().alpha(0.8f).setStartDelay(0).setDuration(500).start();
    }

    public void animateProgress(int progress, boolean ordered) {
        animateProgressWithReset(progress, ordered, true);
    }

    /**
     * With reset true, the button returns to an enabled, non-clickable result state before the bar
     * animates.
     */
    public void animateProgressWithReset(int progress, boolean ordered, boolean reset) {
        if (reset) {
            setEnabled(true);
            reset(false);
            setIsClickable(false);
        }

        final Drawable target;
        // The target is picked before checked is cleared below, so the player's own wrong pick
        // still gets the incorrect color.
        if (ordered) {
            target = correctProgressDrawable;
        } else if (checked) {
            target = incorrectProgressDrawable;
        } else {
            target = normalProgressDrawable;
        }

        if (reset) {
            checked = false;
            updateBackground();
        }

        progressView.setBackground(target);
        ValueAnimator valueAnimator;
        if (progress >= 0) {
            // ClipDrawable levels run from 0 to 10000, so progress is a percentage: 40 becomes
            // level 4000, revealing 40% of the bar.
            valueAnimator = ValueAnimator.ofInt(0, progress * 100);
            valueAnimator.setDuration(800);
        } else {
            // A negative progress fills to full, holds, and empties over 3.5 seconds instead of
            // stopping at a value.
            valueAnimator = ValueAnimator.ofInt(0, 10000, 10000, 0);
            valueAnimator.setDuration(3500);
        }
        valueAnimator.setInterpolator(new DecelerateInterpolator(2f));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                target.setLevel(value);
            }
        });
        if (reset) {
            valueAnimator.setStartDelay(700);
        }
        valueAnimator.start();
        // pendingFriends is cleared once its friends have been handed to the stack.
        if (pendingFriends.size() > 0) {
            for (SQFriend friend : pendingFriends) {
                friend.setIsLive();
                addFriend(friend);
            }
            pendingFriends.clear();
        }
    }

    /**
     * Shrinks by 2sp per step from the starting size until the text fits maxTextWidth; 12sp or
     * less is accepted even if it still overflows. Starting from 20, it tries 18, 16, 14 and 12.
     */
    public void fitText(String text, int fontSize) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        // Measured at the size just set, because setTextSize updates the paint used here.
        float textWidth = textView.getPaint().measureText(text);
        if (textWidth <= maxTextWidth || fontSize <= 12) {
            reset(false);
            textView.setText(text);
        } else {
            fitText(text, fontSize - 2);
        }
    }

    public void setText(String text) {
        fitText(text, 20);
    }

    public void setChecked(boolean isChecked) {
        checked = isChecked;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Stores the flag in the class's own field, refreshes the background, and syncs View's
     * clickable property, which is separate from the one-shot clickable field.
     */
    @Override
    public void setEnabled(boolean el) {
        enabled = el;
        updateBackground();
        if (!el) {
            setClickable(false);
        } else {
            setClickable(true);
        }
    }

    public void startShake() {
        // Stopping first cancels any running shake or pulse, because both use the shared
        // animatorSet field.
        stopShake();
        float delta = QuizUtils.dpToPxScaled(10.0F, getContext());
        // Swings 10dp each way while rotating plus and minus 1.5 degrees, repeating until
        // stopShake. The scale animator does not repeat, so the button stays at 0.96.
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(this, "translationX", -delta, delta);
        translationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        translationAnimator.setRepeatMode(ValueAnimator.REVERSE);

        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(this, "rotation", 1.5f, -1.5f);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setRepeatMode(ValueAnimator.REVERSE);
        animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (vibrator != null) {
                    // The vibration pattern alternates off and on durations in milliseconds,
                    // starting with 0 off; a repeat index of -1 plays it once.
                    long[] pattern = new long[]{0, 50, 100, 50, 100, 50};
                    vibrator.vibrate(pattern, -1);
                }
            }
        });
        animatorSet.playTogether(translationAnimator, rotationAnimator, ObjectAnimator.ofFloat(this, "scale", 0.96f));
        animatorSet.setDuration(450);
        animatorSet.start();
    }

    /**
     * Resets translation, rotation and scale, so the button rests as it started whichever
     * animation ran.
     */
    public void stopShake() {
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        setTranslationX(0.0f);
        setRotation(0.0f);
        setScale(1.0f);
    }

    public void startPulse() {
        stopShake();
        // Breathes between 0.96 and 1.05 every 400ms, forever, until stopShake cancels it.
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(this, "scale", 0.96f, 1.05f);
        translationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        translationAnimator.setRepeatMode(ValueAnimator.REVERSE);
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(translationAnimator);
        animatorSet.setDuration(400);
        animatorSet.start();
        if (vibrator != null) {
            long[] pattern = new long[]{0, 50, 100, 150};
            vibrator.vibrate(pattern, -1);
        }
    }

    public interface QuestionButtonListener {
        void onAnswered(int answerId);

        void onWrongClick();
    }

    /**
     * Both specs are forced to EXACTLY, so the button takes the full size it is offered even under
     * AT_MOST.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    /**
     * Backs the "scale" property that the shake and pulse animators drive.
     */
    public void setScale(float s) {
        super.setScaleX(s);
        super.setScaleY(s);
    }

    public float getScale() {
        return super.getScaleX();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopShake();
    }
}

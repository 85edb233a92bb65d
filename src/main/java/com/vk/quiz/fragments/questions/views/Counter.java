/*
 * Draws and runs a ten-second countdown badge. It shows a coloured rounded shape, a transparent
 * square that widens out of its centre, a white arc that sweeps clockwise, and the remaining
 * number. start() only raises isAnimating; the next onDraw then launches the shrink, scale,
 * progress, text, fade and pulse animators together. At the same time a Timer posts one message
 * per second to tickHandler on the view's thread, which decrements the count, plays a tick sound
 * and reports the value to a CountdownListener. stop() cancels the timer and all animators, scales
 * the view out immediately and reports -2.
 */
package com.vk.quiz.fragments.questions.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.SoundPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class Counter extends View {

    private final int arcStyle = 1;
    private final int widthDuration = 500;
    private final float ringRadius = 150;
    /**
     * activeColor is the starting background colour, and it also becomes the ring and text colour
     * once the arc passes 215 degrees. inactiveColor is the background colour the shrink animation
     * blends towards.
     */
    private final int activeColor = 0xFFFFE14C;
    private final int inactiveColor = 0x40FFFFFF;

    boolean isAnimating = false;
    SoundPlayer soundPlayer;

    int backgroundColor = activeColor;
    String countText = "10";
    int countValue = 10;
    /**
     * Multiplies radius to give the text size. The grow animator moves it from 0 to 1.
     */
    float textScale = 1;
    /**
     * Zero means not yet computed. onDraw sets it once to realWidth / 1.9; for example, a 190 px
     * content width gives 100 px.
     */
    float radius = 0;

    ValueAnimator showAnimator;
    ValueAnimator pulseAnimator;
    ValueAnimator fadeOutAnimator;
    ValueAnimator progressAnimator;
    ValueAnimator widthAnimator;
    ValueAnimator growAnimator;

    /**
     * Set when the pulse scale rises above 1.2 and cleared after vibrating on the way back down,
     * which gives one vibration per pulse.
     */
    boolean pulseTriggered = false;

    private RectF backgroundRect;
    private RectF countRect;
    /**
     * Side of the cleared square in pixels, animated from 0 to realWidth - 2 * strokeWidth.
     */
    int countRectWidth = 0;
    int countRectHeight = 0;
    private RectF arcRect;
    int arcSweep = 0; //0..360

    private Vibrator vibrator;

    private PorterDuffXfermode clearMode;

    private Paint fillPaint;
    private Paint textPaint;
    private Paint ringPaint;

    boolean needVibrate;

    /**
     * Runs on its own thread and only posts to tickHandler, so every view and field change happens
     * on the handler's thread.
     */
    Timer countdownTimer;

    int strokeWidth;

    private CountdownListener listener;

    public Counter(Context context) {
        super(context);
        init();
    }

    public Counter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Counter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The view starts at scale 0 and stays invisible until the scale animator runs.
     */
    private void init() {

        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        setScaleX(0);
        setScaleY(0);

        strokeWidth = QuizUtils.dpToPxScaled(6, getContext());

        // Software rendering lets the CLEAR transfer mode used in onDraw erase pixels of the
        // background just drawn, leaving a transparent square.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(backgroundColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(0xffffffff);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        arcRect = new RectF();

        soundPlayer = SoundPlayer.getInstance();
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    private int getRealWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getRealHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * The first draw after start() launches the animators. startAnimations clears isAnimating
     * before anything else, so the redraws the animators trigger do not relaunch them. Drawing
     * order matters: background, then the cleared square cut out of it, then the arc and text on
     * top.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isAnimating) startAnimations();

        int halfW = getRealWidth() / 2;
        int halfH = getRealHeight() / 2;

        int centerX = halfW + getPaddingLeft();
        int centerY = halfH + getPaddingTop();

        if (radius == 0) {
            radius = getRealWidth() / 1.9f;
        }

        // Built once, from the size the view has at its first draw.
        if (backgroundRect == null)
            backgroundRect = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        fillPaint.setColor(backgroundColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setXfermode(null);
        // Corner radii equal to the full width and height round the rectangle into an oval, which
        // is a circle when the view is square.
        canvas.drawRoundRect(backgroundRect, getRealWidth(), getRealHeight(), fillPaint);


        if (countRect == null) countRect = new RectF(0, 0, 0, 0);
        int rectX = centerX - (countRectWidth / 2);
        int rectY = centerY - (countRectHeight / 2);
        countRect.left = rectX;
        countRect.top = rectY;
        countRect.bottom = rectY + countRectHeight;
        countRect.right = rectX + countRectWidth;

        // CLEAR erases everything under countRect. As countRectWidth grows, the hole in the
        // background widens from the centre.
        fillPaint.setXfermode(clearMode);
        canvas.drawRoundRect(countRect, countRectWidth, countRectHeight, fillPaint);


        // Inset by half the stroke so the whole stroke stays inside the view. With integer
        // division, a width of 200 and a stroke of 18 give 100 - 9 = 91.
        float ringRadius = getRealWidth() / 2 - strokeWidth / 2;
        arcRect.set(centerX - ringRadius, centerY - ringRadius, centerX + ringRadius, centerY + ringRadius);

        // An angle of 0 points to three o'clock, so -85 starts just right of twelve o'clock, and a
        // positive sweep runs clockwise.
        canvas.drawArc(arcRect, -85, arcSweep, false, ringPaint);

        textPaint.setTextSize(radius * textScale);
        float textWidth = textPaint.measureText(countText);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;

        // Dropping the baseline by a third of the font height roughly centres the digits
        // vertically. Unlike the shapes, the text position uses halfH and getWidth() / 2 without
        // adding the left and top paddings.
        float textY = halfH + (textHeight / 3);
        canvas.drawText(countText, getWidth() / 2 - textWidth / 2, textY, textPaint);
    }

    private void startTextAnimation() {
        textScale = 0;
        growAnimator = ValueAnimator.ofFloat(0, 1);
        growAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textScale = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        growAnimator.setDuration(250);
        growAnimator.setStartDelay(1);
        growAnimator.start();
    }

    /**
     * Animates the cleared square outward over 500 ms and fades the background in the last 30
     * percent. For example, when dimen reaches 85 percent of targetWidth, progress is 85 and the
     * blend ratio is 1 - 15 / 30 = 0.5. At 100 the ratio is 1 and the background is fully
     * inactiveColor.
     */
    private void startShrinkAnimation() {

        int targetWidth = getRealWidth() - strokeWidth * 2;

        widthAnimator = ValueAnimator.ofFloat(0, targetWidth);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float dimen = (float) animation.getAnimatedValue();
                countRectWidth = (int) dimen;
                countRectHeight = (int) dimen;
                int progress = (int) ((dimen * 100) / targetWidth);
                if (progress > 70) {
                    backgroundColor = blendColors(activeColor, inactiveColor, 1f - (100 - progress) / (float) 30);
                }
                invalidate();
            }
        });
        widthAnimator.setDuration(widthDuration);
        widthAnimator.setStartDelay(1);
        widthAnimator.setInterpolator(new DecelerateInterpolator(2f));
        widthAnimator.start();
    }

    /**
     * Cancels the timer but keeps the reference; startProgressAnimation replaces it with a new
     * Timer.
     */
    public void stopTimer() {
        if (countdownTimer != null) {
            QuizUtils.noop("Cancel countdown");
            countdownTimer.cancel();
        }
    }

    /**
     * -2 is also the value the last timer tick reports, so listeners see the same final value
     * whether the countdown ends on its own or is stopped.
     */
    public void stop() {
        stopTimer();
        cancelAnimators();
        startFadeAnimation(0);
        if (listener != null) listener.onTick(-2);
    }

    /**
     * Each animator is cancelled and then nulled, so a later stop or start never touches a stale
     * instance.
     */
    private void cancelAnimators() {
        if (fadeOutAnimator != null) fadeOutAnimator.cancel();
        if (pulseAnimator != null) pulseAnimator.cancel();
        if (showAnimator != null) showAnimator.cancel();
        if (progressAnimator != null) progressAnimator.cancel();
        if (widthAnimator != null) widthAnimator.cancel();
        if (growAnimator != null) growAnimator.cancel();

        fadeOutAnimator = null;
        pulseAnimator = null;
        showAnimator = null;
        progressAnimator = null;
        widthAnimator = null;
        growAnimator = null;
    }

    /**
     * The arc and the timer share getAnimationProgressDelay, so they stay in step. The arc takes
     * 10 s linearly, and arcSweep passes 215 at 60 percent, which is 6000 + 151 = 6151 ms. That
     * matches the pulse start delay, so the ring and text turn activeColor just as pulsing begins.
     */
    private void startProgressAnimation() {

        long delay = getAnimationProgressDelay();

        countValue = 10;
        ringPaint.setColor(Color.WHITE);

        countText = String.valueOf(countValue);

        progressAnimator = ValueAnimator.ofFloat(0, 100);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            // Kept per listener instance so the colour switch happens once per run.
            boolean fired = false;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float delta = (float) animation.getAnimatedValue();
                arcSweep = (int) (360 * delta / 100);
                if (arcSweep > 215 && !fired) {
                    ringPaint.setColor(activeColor);
                    textPaint.setColor(activeColor);
                    fired = true;
                }
                invalidate();
            }
        });
        progressAnimator.setDuration(10000);
        progressAnimator.setStartDelay(delay);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();

        stopTimer();
        countdownTimer = new Timer();
        // The first tick comes after 151 ms and then one every second.
        countdownTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                tickHandler.sendEmptyMessage(0);
            }

        }, delay, 1000);
    }

    /**
     * Created while the view is constructed, so it is bound to the Looper of the thread that
     * builds the view.
     */
    Handler tickHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {

            try {
                // Ticks report 9, 8, ..., 0, then -1 and -2. The text stops changing at 0, and at
                // -2 the timer is cancelled. The first tick comes 151 ms after start, so 0 arrives
                // at about 9.15 s.
                countValue--;
                playTick();
                if (listener != null) listener.onTick(countValue);

                if (countValue >= 0) {
                    countText = String.valueOf(countValue);
                    invalidate();
                }

                if (countValue < -1) {
                    stopTimer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }
    });

    /**
     * Pops the view in from scale 0 over 416 ms; the overshoot briefly takes it past full size.
     */
    private void startScaleAnimation() {
        setScaleX(0);
        setScaleY(0);

        showAnimator = ValueAnimator.ofFloat(0, 1);
        showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float delta = (float) animation.getAnimatedValue();
                Counter.this.setScaleX(delta);
                Counter.this.setScaleY(delta);
            }
        });
        showAnimator.setStartDelay(1);
        showAnimator.setDuration(416);
        showAnimator.setInterpolator(new OvershootInterpolator(1.5f));
        showAnimator.start();
    }

    /**
     * The four runs (the first plus three repeats) start at 6151 ms and last 1 s each, covering
     * about 6.15 to 10.15 s. That lines up with the last four counts, 3 to 0. Each run goes 1 to
     * 1.3 and back, and can vibrate once per run when needVibrate is set.
     */
    private void startPulseAnimation() {

        pulseAnimator = ValueAnimator.ofFloat(1f, 1.3f, 1f, 1f, 1f);
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float delta = (float) animation.getAnimatedValue();
                Counter.this.setScaleX(delta);
                Counter.this.setScaleY(delta);

                if (!pulseTriggered && delta > 1.2f) {
                    pulseTriggered = true;
                }
                if (needVibrate && pulseTriggered && vibrator != null && delta < 1.2f) {
                    try {
                        vibrator.vibrate(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    pulseTriggered = false;
                }
            }
        });
        pulseAnimator.setStartDelay(6151);
        pulseAnimator.setDuration(1000);
        pulseAnimator.setInterpolator(new DecelerateInterpolator(2f));
        pulseAnimator.setRepeatCount(3);
        pulseAnimator.start();
    }

    /**
     * Scales through 1, 1.2, 1, 0 over 1250 ms after the given delay, ending with the view shrunk
     * away. stop() passes 0 for an immediate exit, and startAnimations passes 9000.
     */
    private void startFadeAnimation(int delay) {
        fadeOutAnimator = ValueAnimator.ofFloat(1, 1.2f, 1, 0);
        fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float delta = (float) animation.getAnimatedValue();
                Counter.this.setScaleX(delta);
                Counter.this.setScaleY(delta);
            }
        });
        fadeOutAnimator.setStartDelay(delay + 1);
        fadeOutAnimator.setDuration(1250);
        fadeOutAnimator.setInterpolator(new AccelerateInterpolator(3f));
        fadeOutAnimator.start();
    }

    /**
     * Shrink, scale, progress and text start at once. The fade is queued for 9 s and the pulse for
     * about 6.15 s.
     */
    private void startAnimations() {
        isAnimating = false;
        textPaint.setColor(Color.WHITE);
        startShrinkAnimation();
        startScaleAnimation();
        startProgressAnimation();
        startTextAnimation();
        startFadeAnimation(9000);
        startPulseAnimation();
    }

    /**
     * tic_1 plays above 3 and tic_2 from 3 down to 0; negative counts are silent.
     */
    private void playTick() {
        if (countValue >= 0) {
            soundPlayer.playSound(countValue > 3 ? R.raw.tic_1 : R.raw.tic_2);
        }
    }

    /**
     * No animator starts here. They start on the next onDraw, so a view that is never drawn never
     * starts counting.
     */
    public void start(boolean needVibrate) {
        arcSweep = 0;
        this.needVibrate = needVibrate;
        QuizUtils.noop("Start counter animation");
        isAnimating = true;

        invalidate();
    }

    public void setNeedVibrate(boolean needVibrate) {
        this.needVibrate = needVibrate;
    }

    /**
     * Shared by the arc animator and the tick timer as their start delay.
     */
    public long getAnimationProgressDelay() {
        return 151;
    }

    public interface CountdownListener {
        void onTick(int value);
    }

    /**
     * Linear per-channel mix, including alpha, with ratio clamped to 0..1: 0 returns from and 1
     * returns to. For example, alpha 255 mixed with alpha 64 at ratio 0.5 gives 159.5, which the
     * cast truncates to 159.
     */
    int blendColors(int from, int to, float ratio) {

        if (ratio > 1f) {
            ratio = 1f;
        } else if (ratio < 0f) {
            ratio = 0f;
        }

        float inverseRatio = 1f - ratio;

        float r = (Color.red(to) * ratio) + (Color.red(from) * inverseRatio);
        float g = (Color.green(to) * ratio) + (Color.green(from) * inverseRatio);
        float b = (Color.blue(to) * ratio) + (Color.blue(from) * inverseRatio);
        float a = (Color.alpha(to) * ratio) + (Color.alpha((from)) * inverseRatio);

        return Color.argb((int) a, (int) r, (int) g, (int) b);
    }

}

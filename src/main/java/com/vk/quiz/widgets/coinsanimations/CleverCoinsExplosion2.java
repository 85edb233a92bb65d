/*
 * Draws a one-shot burst of spinning coin sprites flying from the view's centre, or from its
 * top-left corner, along a curved path, optionally followed by a larger sprite sequence in the
 * middle. startAnimation resets state and sets running. The first onDraw after that loads the
 * frame bitmaps and builds the coins. Each frame then advances every coin from
 * SystemClock.uptimeMillis, draws its current bitmap and asks for another frame. Once the flying
 * coins and the final sprite both report finished, reset recycles the bitmaps and drawing stops.
 */
package com.vk.quiz.widgets.coinsanimations;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.vk.quiz.helpers.QuizUtils;

import java.util.ArrayList;

/**
 * Coins explosion animation
 */
public class CleverCoinsExplosion2 extends View {

    private final float baseSize = 30.0f;

    /**
     * One flying coin: it stays hidden until its startTime delay passes, then switches sprite
     * every 30 ms and moves along the path until more than animationDurationBase ms have passed
     * since it appeared.
     */
    private class FlyingCoin {
        final int frameDuration = 30;

        Rect bounds;
        int size;
        int currentFrame;
        int resourceIndex;
        int frameCount;
        int startX;
        int startY;
        long startTime = 0;
        boolean finished;
        boolean visible;

        float progress = 0.0f;
        float baseY;
        float swing;

        long lastTime = 0;
        long elapsed = 0;

        /**
         * Reads the measured size and animateFromTop, so coins must be built after layout; baseY
         * is the path's vertical reach (from the centre with height 1500: 750 + 50 = 800 px) and
         * swing a random horizontal reach within ±width/1.4.
         */
        FlyingCoin() {
            bounds = new Rect();

            //View dimensions:
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            //Coins fly either from the top or from the center:
            baseY = animateFromTop ? height : (height / 2) + (height / 2) / 15.0f;

            //Random swing (to left/right side):
            swing = QuizUtils.randomFloat(-width/1.4f, width/1.4f);
        }

        void update(long currentTime) {
            long timeSteps = 0;
            // The first update has no previous time, so it measures a zero gap.
            if (lastTime == 0) {
                lastTime = currentTime;
            }

            timeSteps = currentTime - lastTime;
            // Progress grows by about 1.0 per animationDurationBase ms of real time; e.g. a 16 ms
            // gap with the default 600 adds 0.0267.
            float deltaStep = timeSteps >= 0 ? timeSteps / animationDurationBase : 0.0f;

            lastTime = currentTime;

            // elapsed counts ms since this coin's first update, so startTime delays it relative to
            // the first drawn frame.
            if (elapsed > startTime && !finished) {
                visible = true;

                long animationElapsed = elapsed - startTime;
                currentFrame = (int) (animationElapsed / frameDuration) % frameCount;

                //Calculates current position:
                float x, y;
                // At progress 0 this gives 30^0/30·baseY − baseY/30 = 0, and at progress 1 it
                // gives 29/30 of baseY, so the coin starts slowly and accelerates; x reaches about
                // 0.84·swing at progress 1.
                y = (float) (Math.pow(30.0f, progress) / 30.0f) * baseY - baseY / 30.0f;
                x = (float) (swing * Math.sin(progress));

                bounds.left = (int) (startX + x);
                bounds.right = bounds.left + size;
                bounds.top =  (int) (startY + y);
                bounds.bottom = bounds.top + size;

                //Increases progress of animation:
                progress += deltaStep;

                //Marks coin animation as finished:
                if (animationElapsed > animationDurationBase) {
                    // Finishing depends on real elapsed time, not on progress.
                    finished = true;
                }
            }

            elapsed += timeSteps;
        }
    }

    /**
     * The closing sprite: a largeSize×hugeSize box centred in the view that plays the last frame
     * set once, one frame per 27 ms, after a 150 ms delay from its first update.
     */
    private class FinalCoin {
        final int frameDuration = 27;
        final int startDelay = 150;

        Rect bounds;
        int lastResource;
        int currentFrame;
        int frameCount;
        long totalDuration;

        long lastTime = 0;
        long elapsed = 0;

        boolean visible;
        boolean finished;

        final int width;
        final int height;

        FinalCoin() {
            bounds = new Rect();
            // These locals hold the view's measured size and shadow the final fields, which hold
            // the sprite box size.
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            this.width = largeSize;
            this.height = hugeSize;
            bounds.left = width/2 - this.width/2;
            bounds.right = bounds.left + this.width;
            bounds.top = height/2 - this.height/2;
            bounds.bottom = bounds.top + this.height;
            lastResource = frames.length - 1;
            frameCount = frames[lastResource].length;
            // Each frame plays once; e.g. 40 frames give 27·40 = 1080 ms.
            totalDuration = frameDuration * frameCount;
            currentFrame = 0;
        }

        void update(long currentTime) {
            long timeSteps = 0;
            if (lastTime == 0) {
                lastTime = currentTime;
            }

            timeSteps = currentTime - lastTime;
            lastTime = currentTime;

            if (elapsed > startDelay && !finished) {
                visible = true;
                long animationElapsed = elapsed - startDelay;
                currentFrame = (int) (animationElapsed / frameDuration) % frameCount;
                finished = animationElapsed >= totalDuration;
            }

            elapsed += timeSteps;
        }
    }

    /**
     * Sets 0–2 are flying-coin variants and the last set is the final sprite; null means not
     * loaded, which makes onDraw load them.
     */
    private Bitmap[][] frames;
    private Paint paint;
    private boolean running;
    private ArrayList<FlyingCoin> flyingCoins;
    private FinalCoin finalCoin;
    private ArrayList<ValueAnimator> animators;

    private int coinsCount = 30;
    private int coinsStartDelay = 50;
    /**
     * Read on every update, so changing it affects coins already flying, whereas coinsCount,
     * coinsStartDelay and animateFromTop are read only when coins are created.
     */
    private float animationDurationBase = 600;
    private boolean flyingFinished = false;
    private boolean finalFinished = false;
    private boolean needFinalAnimation = true;
    private boolean animateFromTop = false;

    public CleverCoinsExplosion2(Context context) {
        this(context, null);
    }

    public CleverCoinsExplosion2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private int smallSize = QuizUtils.dpToPx(40.0f);
    private int mediumSize = QuizUtils.dpToPx(60.0f);
    private int largeSize = QuizUtils.dpToPx(80.0f);
    private int hugeSize = QuizUtils.dpToPx(110.0f);

    public CleverCoinsExplosion2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
    }

    private int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
        int sample = 1;
        final int imageHeight = options.outHeight;
        final int imageWidth = options.outWidth;

        // Doubles the sample while both halved sides stay at least the target; e.g. 240×240 for
        // 60×60 gives halves of 120, the sample goes 1→2→4, 120/4 = 30 < 60 stops it, and the
        // result is a 60×60 decode.
        if (imageHeight > height || imageWidth > width) {
            final int halfHeight = imageHeight / 2;
            final int halfWidth = imageWidth / 2;

            while ((halfHeight / sample) >= height && (halfWidth / sample) >= width) {
                sample *= 2;
            }
        }

        return sample;
    }

    private void loadFrames(String index, int faindex, int width, int height) {
        Resources res = getResources();
        String packageName = getContext().getPackageName();
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        boolean isBounded = false;
        int resourceIndex = 0;
        int resourceId = 0;

        ArrayList<Bitmap> bitmaps = new ArrayList<>();

        // Frames are named prefix plus 0, 1, 2…; the set ends at the first number with no
        // drawable, and a missing prefix yields an empty array.
        while ((resourceId = res.getIdentifier(index + resourceIndex, "drawable", packageName)) > 0) {
            // Only the first frame is measured, and its sample size then applies to every later
            // frame of the set.
            if (!isBounded) {
                BitmapFactory.decodeResource(getResources(), resourceId, decodeOptions);
                if (decodeOptions.outWidth > width || decodeOptions.outHeight > height) {
                    decodeOptions.inSampleSize = calculateInSampleSize(decodeOptions, width, height);
                }

                // Leaving bounds-only mode here is what makes the decode below return real
                // bitmaps, the first frame's included.
                decodeOptions.inJustDecodeBounds = false;
                isBounded = true;
            }

            Bitmap bmp = BitmapFactory.decodeResource(res, resourceId, decodeOptions);
            bitmaps.add(bmp);

            resourceIndex++;
        }

        Bitmap[] list = new Bitmap[bitmaps.size()];
        frames[faindex] = bitmaps.toArray(list);
    }

    int coinIndex = 0;

    private void loadAllFrames() {
        // The final sprite set must stay last, because FinalCoin and getCoinResourceIndex use
        // frames.length − 1.
        frames = new Bitmap[4][];
        loadFrames("coin_rotate_v1", 0, mediumSize, mediumSize);
        loadFrames("coin_rotate_v2", 1, mediumSize, mediumSize);
        loadFrames("coin_rotate_v3", 2, mediumSize, mediumSize);
        loadFrames("present_spend_", 3, largeSize, hugeSize);
    }

    /**
     * Drops every bitmap, coin and flag so the next start reloads everything; with running false,
     * the next draw shows nothing.
     */
    private void reset() {
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                Bitmap[] coins = frames[i];
                for (int j = 0; j < coins.length; j++) {
                    coins[j].recycle();
                    coins[j] = null;
                }

                frames[i] = null;
            }
        }

        frames = null;

        //Stops all running animators:
        if (animators != null) {
            for (ValueAnimator va : animators) {
                va.cancel();
            }

            animators.clear();
        }

        if (flyingCoins != null) {
            flyingCoins.clear();
        }

        finalCoin = null;

        running = false;
        flyingFinished = false;
        finalFinished = false;

        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!running) {
            return;
        }

        // Loading waits for the first running draw because coin positions need the measured size.
        if (frames == null) {
            loadAllFrames();

            createCoins();
            createFinalCoin();
        }

        long currentTime = SystemClock.uptimeMillis();
        drawFlyingCoins(canvas, currentTime);
        drawFinalCoin(canvas, currentTime);

        // The next frame is requested before the finish check, and after reset that draw returns
        // at once.
        postInvalidateOnAnimation();

        if (flyingFinished && finalFinished) {
            reset();
        }
    }

    private void drawFlyingCoins(Canvas canvas, long currentTime) {
        // The flag reflects the state before this frame's updates, so it turns true only on the
        // frame after the last coin finishes, or at once when there are no coins.
        boolean allCoinsFinished = true;
        for (FlyingCoin fc : flyingCoins) {
            if (!fc.finished) {
                allCoinsFinished = false;
                fc.update(currentTime);
                if (fc.visible) {
                    Bitmap bmp = frames[fc.resourceIndex][fc.currentFrame];

                    //Frames may be missing or already recycled, so we need to check bmp here:
                    if (bmp != null && !bmp.isRecycled()) {
                        canvas.drawBitmap(bmp, null, fc.bounds, paint);
                    }
                }
            }
        }

        flyingFinished = allCoinsFinished;
    }

    private void drawFinalCoin(Canvas canvas, long currentTime) {
        if (finalCoin != null) {
            finalCoin.update(currentTime);
            if (!finalCoin.finished && finalCoin.visible) {
                Bitmap bmp = frames[finalCoin.lastResource][finalCoin.currentFrame];

                //Look at comments in drawFlyingCoins
                if (bmp != null && !bmp.isRecycled()) {
                    canvas.drawBitmap(bmp, null, finalCoin.bounds, paint);
                }
            }

            finalFinished = finalCoin.finished;
        } else {
            // With no final coin, the run ends when the flying coins do.
            finalFinished = true;
        }
    }

    /**
     * Hands out set indices 0, 1, 2, 0… and skips the last set; coinIndex is never reset, so the
     * rotation carries across runs.
     */
    private int getCoinResourceIndex() {
        int value = coinIndex;
        coinIndex++;
        if (coinIndex > frames.length - 2) {
            coinIndex = 0;
        }
        return value;
    }

    private void createCoins() {
        flyingCoins = new ArrayList<>();
        animators = new ArrayList<>();

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int delay = 0;

        for (int i = 0; i < coinsCount; i++) {
            // With the defaults each coin waits 50 ms plus a random share of up to 200 ms.
            delay = coinsStartDelay + QuizUtils.randomInt(0, (int)(animationDurationBase/3));
            FlyingCoin fc = new FlyingCoin();
            fc.size = QuizUtils.randomInt(smallSize, mediumSize);
            // From the top, coins start at the left edge, half a coin above the top; otherwise
            // they start centred.
            fc.startX = (animateFromTop) ? 0 : (width / 2 - fc.size / 2);
            fc.startY = ((animateFromTop) ? 0 : (height / 2)) - fc.size / 2;
            fc.bounds.left = fc.startX;
            fc.bounds.right = fc.startX + fc.size;
            fc.bounds.top = fc.startY;
            fc.bounds.bottom = fc.startY + fc.size;
            fc.resourceIndex = getCoinResourceIndex();
            fc.frameCount = frames[fc.resourceIndex].length;
            fc.currentFrame = QuizUtils.randomInt(0, fc.frameCount - 1);
            fc.startTime = delay;
            flyingCoins.add(fc);
        }
    }

    private void createFinalCoin() {
        finalCoin = needFinalAnimation ? new FinalCoin() : null;
    }

    public void startAnimation() {
        reset();
        running = true;
        invalidate();
    }

    public void setNeedFinalAnimation(boolean need) {
        needFinalAnimation = need;
        // Once frames are loaded the final coin is rebuilt at once, which restarts it; otherwise
        // the setting applies when frames load.
        if (frames != null) {
            createFinalCoin();
        }
    }

    public void setAnimateFromTop(boolean top) {
        animateFromTop = top;
    }

    public void setCoinsCount(int count) {
        coinsCount = count;
    }

    public void setCoinsStartDelay(int delay) {
        coinsStartDelay = delay;
    }

    public void setAnimationDurationBase(float baseMillis) {
        animationDurationBase = baseMillis;
    }
}

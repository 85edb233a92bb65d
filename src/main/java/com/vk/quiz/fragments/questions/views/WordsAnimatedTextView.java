package com.vk.quiz.fragments.questions.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;

import java.util.ArrayList;

/**
 * Draws a caption line, then the words wrapped into lines below it. Each word fades in and slides
 * up into place on its own staggered animator. The text size steps down until the whole block fits
 * the view height.
 */
public class WordsAnimatedTextView extends View {

    public enum CaptionType {
        Normal,
        Clevers,
        LastPlayer
    }

    /**
     * getWordDelay gives word i a start delay of i*30*1.5+100 ms, so word 0 starts at 100 ms and
     * word 4 at 280 ms.
     */
    private final float lineSpacingFactor = 1.5f; // Scales the delay between the words' animations.

    private boolean started;

    private String[] words; // The text split up into words.

    private int baseTextSize; // The text size as set by setTextSize.

    private int captionTextSize; // The text size of the caption.
    private TextPaint mainPaint, cleversPaint, lastPlayerPaint; // The TextPaints used for the text.
    private int titleImageSize = QuizUtils.dpToPx(18.0f);

    private ArrayList<Paint> wordPaints; // Painters used to draw each word text one by one.
    private int startColor, endColor, captionColor = 0xFFFFFFFF; // Start color, ending color and caption color of the words.
    private Typeface typeface = Typeface.DEFAULT_BOLD; // Typeface to be used for the text.
    private Typeface typefaceCaption = Typeface.DEFAULT_BOLD;
    private Typeface typefaceCaptionGold = Typeface.DEFAULT_BOLD;

    private float moveDistance; // The distance each word travels.
    private ArrayList<ValueAnimator> animators; // Animators used for animating each word in its alpha (between 1 and 0).

    private ArrayList<String[]> lines; // The lines for this animated element = chunks of words that fit inside the width of this view.
    /**
     * 1 means a word is fully offset down and transparent, and 0 means it is in place. -1 marks a
     * word whose animator has not updated it yet, and it is drawn with alpha 0.
     */
    private ArrayList<float[]> alphas; // The alpha for each word. The alpha is used to calculate: * positioning * blend animation between colors.
    private ArrayList<int[]> offsets; // The X position of each word.
    private boolean layoutReady; // If true: the layout is calculated and ready to be used.
    private int currentTextSize; // Current text size used to fit the layout.
    private float lineHeight = 0; // The height of each line.

    private float captionHeight = 0; // The height of the caption (static part).
    private String captionText; // The caption text (static part).
    private float captionWidth = 0, cleversWidth = 0, lastPlayerWidth = 0; // Width of the caption text.

    private volatile Bitmap[] images = new Bitmap[2]; // The images to draw, if any
    private volatile RectF[] imageRects = new RectF[] { new RectF(), new RectF() }; // Rectangles to place images in
    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG); // Paint used to draw the bitmaps

    private CaptionType captionType = CaptionType.Normal; // What type of caption this TextView uses.
    private String cleversSuffix, cleversLabel, lastPlayerLabel; // Suffix added to the clovers caption, clovers label and last-player label.

    public WordsAnimatedTextView(Context context) {
        this(context, null);
    }

    public WordsAnimatedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WordsAnimatedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cleversSuffix = getContext().getString(R.string.game_for_clovers);
        cleversLabel = getContext().getString(R.string.clovers);
        lastPlayerLabel = getContext().getString(R.string.game_for_last_player);
    }

    // Draws the caption with images in it
    private void drawCaption(Canvas canvas) {
        float oldHeight = lines.size() * lineHeight;
        // The caption baseline sits at the top of the vertically centred block. getLineY starts
        // the words one captionHeight below it.
        float lastLineY = (getMeasuredHeight() - oldHeight) / 2;
        float x = getPaddingLeft();
        final float imageY = lastLineY;
        Bitmap imgA = images[0];
        if (imgA != null && !imgA.isRecycled()) {
            RectF imgRect = imageRects[0];
            // Centres the image on the caption. With size 18 and captionHeight 24 the shift is 3,
            // so the top is at baseline-15.
            final float imgHeightDiff = Math.abs(titleImageSize - captionHeight)/2;
            final float imgTop = imageY - titleImageSize + imgHeightDiff;
            imgRect.set(x, imgTop, titleImageSize + x, titleImageSize + imgTop);
            // Leaves a gap of 0.3 image widths between the image and the caption text.
            x += titleImageSize * 1.3;
            canvas.drawBitmap(imgA, null, imgRect, bitmapPaint);
        }
        canvas.drawText(captionText, x, lastLineY, mainPaint);
        float labelWidth = 0;
        switch (captionType) {
            case Clevers:
                // 0 means not yet measured. The width is measured once and then reused.
                if (cleversWidth == 0)
                    cleversWidth = cleversPaint.measureText(cleversLabel);
                labelWidth = cleversWidth;
                canvas.drawText(cleversLabel, captionWidth + x, lastLineY, cleversPaint);
                break;
            case LastPlayer:
                if (lastPlayerWidth == 0)
                    lastPlayerWidth = lastPlayerPaint.measureText(lastPlayerLabel);
                labelWidth = lastPlayerWidth;
                canvas.drawText(lastPlayerLabel, captionWidth + x, lastLineY, lastPlayerPaint);
                break;
        }
        Bitmap imgB = images[1];
        if (imgB != null && !imgB.isRecycled()) {
            RectF imgRect = imageRects[1];
            // The end image goes after caption plus label, separated by a quarter of the image
            // size.
            final float imgX = x + (labelWidth + captionWidth + titleImageSize/4);
            final float imgHeightDiff = Math.abs(titleImageSize - captionHeight)/2;
            final float imgTop = imageY - titleImageSize + imgHeightDiff;
            imgRect.set(imgX, imgTop, titleImageSize + imgX, titleImageSize + imgTop);
            canvas.drawBitmap(imgB, null, imgRect, bitmapPaint);
        }
    }

    /**
     * Takes the spec sizes whatever the mode. Under UNSPECIFIED the width can be 0, and
     * layoutWords then does nothing.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until startAnimation. Layout waits for the first draw after that,
        // because it needs the measured width.
        if (!started)
            return;
        if (!layoutReady)
            layoutWords();
        drawWords(canvas);
        if (captionText != null)
            drawCaption(canvas);
    }

    // Set content of this animated TextView. Will calculate and store text sizes etc.
    public void setContent(String caption, String words, CaptionType type) {
        // Resets layout and the started flag, so startAnimation must be called again. words must
        // be non-null. Only with Normal does a null caption stay null and skip drawing the
        // caption.
        layoutReady = false;
        started = false;
        captionType = type;
        // Hyphens, en dashes and spaces all split words. Consecutive separators yield empty words,
        // and each one still gets a paint and an animator.
        this.words = words.replace("-", " ").replace("–", " ").split(" ");
        switch (type) {
            case Clevers:
                caption += " • " + cleversSuffix + " ";
                break;
            case LastPlayer:
                caption += " • ";
                break;
        }
        captionText = caption;
        currentTextSize = baseTextSize;
        // Paints are built on the first call only. Later caption size, color or typeface setters
        // do not reach them.
        if (mainPaint == null) {
            mainPaint = new TextPaint();
            mainPaint.setTextSize(captionTextSize);
            mainPaint.setColor(captionColor);
            mainPaint.setTypeface(typefaceCaption);
            mainPaint.setAntiAlias(true);
            // About 56% opacity (142 of 255).
            mainPaint.setAlpha((int) (255 * 0.557));
        }
        if (cleversPaint == null) {
            cleversPaint = new TextPaint();
            cleversPaint.setTextSize(captionTextSize);
            cleversPaint.setColor(0xFFFFD633);
            cleversPaint.setTypeface(typefaceCaptionGold);
            cleversPaint.setAntiAlias(true);
        }
        if (lastPlayerPaint == null) {
            lastPlayerPaint = new TextPaint();
            lastPlayerPaint.setTextSize(captionTextSize);
            lastPlayerPaint.setColor(0xFFFF6680);
            lastPlayerPaint.setTypeface(typefaceCaptionGold);
            lastPlayerPaint.setAntiAlias(true);
        }
        if (caption != null) {
            Paint.FontMetrics fm = mainPaint.getFontMetrics();
            captionHeight = fm.descent - fm.ascent;
            captionWidth = mainPaint.measureText(caption);
        } else {
            captionHeight = 0;
        }
        lineHeight = 0;
        clearLists();
        createWordPaints();
    }

    // Draw all words on the canvas.
    private void drawWords(Canvas canvas) {
        // The color is set before the alpha because setColor replaces the alpha channel.
        for (int i = 0; i < lines.size(); i++) {
            String[] wordLine = lines.get(i);
            float[] wordLineAlphas = alphas.get(i);
            int[] wordLineOffsets = offsets.get(i);
            for (int wordNum = 0; wordNum < wordLine.length; wordNum++) {
                if (wordNum >= wordPaints.size())
                    break;
                if (i + wordNum >= wordPaints.size())
                    break;
                Paint paint = wordPaints.get(i + wordNum);
                String word = wordLine[wordNum];
                int wordX = wordLineOffsets[wordNum] + getPaddingLeft();
                float alfa = wordLineAlphas[wordNum];
                // A word sits moveDistance*alpha below its line. As alpha goes from 1 to 0, its
                // color moves from startColor to endColor and its opacity from 0 to 255.
                float wordY = getLineY(i) + (moveDistance * alfa);
                paint.setColor(blendColors(endColor, startColor, alfa));
                if (alfa == -1) {
                    paint.setAlpha(0);
                } else {
                    paint.setAlpha((int) ((1 - alfa) * 255));
                }
                canvas.drawText(word, wordX, wordY, paint);
            }
        }
    }

    // Get the Y level of a line #.
    private int getLineY(int line) {
        final float oldHeight = lines.size() * lineHeight;
        return (int) (((getMeasuredHeight() - oldHeight) / 2) + captionHeight + (lineHeight * line) + (lineHeight / 2));
    }

    // Calculates the layout for the words, so that it fits in one area.
    private void layoutWords() {
        // Greedy wrapping: each word is measured with a trailing space and starts a new line when
        // it would pass the content width.
        int measuredWidth = getMeasuredWidth();
        if (measuredWidth == 0)
            return;
        int screenWidth = measuredWidth - (getPaddingLeft() + getPaddingRight());
        // lastAnimationLine counts the lines flushed so far. That equals the index in alphas of
        // the line the next word lands in.
        int x = 0, lastAnimationLine = 0;
        ArrayList<String> strings = new ArrayList<>();
        ArrayList<Integer> offsets = new ArrayList<>();
        clearLists();
        // The extra pass at words.length has width -1, which forces the last partial line to be
        // flushed.
        for (int a = 0; a <= words.length; a++) {
            final float width;
            if (a == words.length || a < 0 || a >= wordPaints.size()) {
                width = -1;
            } else {
                width = wordPaints.get(a).measureText(words[a] + " ");
            }
            if (x + width > screenWidth || width == -1) {
                lastAnimationLine++;
                String[] line = new String[strings.size()]; // words
                float[] alphas = new float[strings.size()];
                int[] lineOffsets = new int[strings.size()];
                for (int i = 0; i < strings.size(); i++) {
                    line[i] = strings.get(i);
                    lineOffsets[i] = offsets.get(i);
                    alphas[i] = -1;
                }
                this.lines.add(line);
                this.alphas.add(alphas);
                this.offsets.add(lineOffsets);
                strings.clear();
                offsets.clear();
                x = 0;
            }
            if (a == words.length)
                break;
            offsets.add(x);
            x += width;
            strings.add(words[a]);
            ValueAnimator anim = ValueAnimator.ofFloat(1, 0);
            anim.setStartDelay(getWordDelay(a));
            final int lineIndex = lastAnimationLine;
            final int wordIndex = offsets.size() - 1;
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float val = (float) valueAnimator.getAnimatedValue();
                    // The bounds checks cover lists that setContent or a shrink retry cleared
                    // while this animator is still running.
                    if (WordsAnimatedTextView.this.alphas.size() > lineIndex) {
                        float[] all = WordsAnimatedTextView.this.alphas.get(lineIndex);
                        if (all.length > wordIndex) {
                            all[wordIndex] = val;
                        }
                    }
                    invalidate();
                }
            });
            anim.setDuration(getAnimationDuration());
            anim.setInterpolator(new DecelerateInterpolator(2));
            animators.add(anim);
        }
        // If it does not fit and the size can still shrink, the animators from this pass are never
        // started, and the next pass's clearLists drops them. lineHeight is reset so
        // createWordPaints recomputes it at the new size.
        if ((lines.size() * lineHeight) + (captionHeight * 2) > getHeight() - (getPaddingBottom() + getPaddingTop())
                && currentTextSize > QuizUtils.dpToPxScaled(2.0f, getContext())) {
            // Too large: retry size going down
            // 2dp smaller
            currentTextSize -= QuizUtils.dpToPxScaled(2.0f, getContext());
            lineHeight = 0;
            createWordPaints();
            invalidate();
            return;
        }
        // Animators start once the layout fits or the size cannot shrink further.
        layoutReady = true;
        for (ValueAnimator anim : animators) {
            anim.start();
        }
    }

    // Calculate color between two colors. Blend between 0 = c1, 1 = c2
    int blendColors(int c1, int c2, double blend) {
        // Maps blend through 10^b-1 and clamps it to 0..1. Any b of about 0.301 or more is pure
        // c2, and b=0.1 gives about 0.259. So the color shift happens late in the fade.
        blend = Math.pow(10, blend) - 1;
        if (blend > 1) blend = 1;
        else if (blend < 0) blend = 0;
        double reverse = 1 - blend;
        // >> binds tighter than &, so each channel is shifted and then masked. That also removes
        // sign extension from the alpha byte.
        int b1 = c1 & 255;
        int g1 = c1 >> 8 & 255;
        int r1 = c1 >> 16 & 255;
        int a1 = c1 >> 24 & 255;
        int b2 = c2 & 255;
        int g2 = c2 >> 8 & 255;
        int r2 = c2 >> 16 & 255;
        int a2 = c2 >> 24 & 255;
        int a = (int) ((a1 * reverse) + (a2 * blend));
        int r = (int) ((r1 * reverse) + (r2 * blend));
        int g = (int) ((g1 * reverse) + (g2 * blend));
        int b = (int) ((b1 * reverse) + (b2 * blend));
        return (a << 24 | r << 16 | g << 8 | b);
    }

    private void clearLists() {
        if (lines == null) {
            lines = new ArrayList<>();
        } else {
            lines.clear();
        }
        if (alphas == null) {
            alphas = new ArrayList<>();
        } else {
            alphas.clear();
        }
        if (offsets == null) {
            offsets = new ArrayList<>();
        } else {
            offsets.clear();
        }
        if (animators == null) {
            animators = new ArrayList<>();
        } else {
            for (ValueAnimator anim : animators) {
                anim.cancel();
            }
            animators.clear();
        }
    }

    private void createWordPaints() {
        // One paint per word, because words differ in color and alpha at the same moment.
        if (wordPaints == null) {
            wordPaints = new ArrayList<>();
        } else {
            wordPaints.clear();
        }
        for (String word : words) {
            TextPaint wordPaint = new TextPaint();
            wordPaint.setTypeface(typeface);
            wordPaint.setTextSize(currentTextSize);
            wordPaint.setAlpha(0);
            wordPaint.setAntiAlias(true);
            // Set from the first paint only when lineHeight is 0. This overwrites any
            // setMoveDistance value with lineHeight/1.5, for example 45 gives 30.
            if (lineHeight == 0) {
                Paint.FontMetrics fm = wordPaint.getFontMetrics();
                lineHeight = fm.descent - fm.ascent;
                moveDistance = (float) (lineHeight / 1.5);
            }
            wordPaints.add(wordPaint);
        }
    }

    public void startAnimation() {
        started = true;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setTypefaceCaption(Typeface typefaceCaption) {
        this.typefaceCaption = typefaceCaption;
    }

    public void setTypefaceCaptionGold(Typeface typefaceCaptionGold) {
        this.typefaceCaptionGold = typefaceCaptionGold;
    }

    public void setMoveDistance(float moveDistance) {
        this.moveDistance = moveDistance;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }

    public void setTextSize(int textSize) {
        // Takes effect from the next setContent or shrink retry.
        currentTextSize = textSize;
        baseTextSize = textSize;
    }

    public void setCaptionTextSize(int captionTextSize) {
        this.captionTextSize = captionTextSize;
    }

    public void setCaptionTextColor(int captionTextColor) {
        this.captionColor = captionTextColor;
    }

    public long getTotalAnimationTime() {
        // Delay of one past the last word plus the duration. For 10 words that is 550+600=1150 ms.
        // setContent must have been called.
        return getWordDelay(words.length) + getAnimationDuration();
    }

    // Loads the image shown before (START) or after (END) the caption, once per side.
    public void setImage(int resId, int position) {
        // Only Gravity.START and Gravity.END are handled, and other values are ignored.
        switch (position) {
            case Gravity.START:
                if (images[0] != null)
                    return;
                images[0] = BitmapFactory.decodeResource(getResources(), resId, new BitmapFactory.Options());
                break;
            case Gravity.END:
                if (images[1] != null)
                    return;
                images[1] = BitmapFactory.decodeResource(getResources(), resId, new BitmapFactory.Options());
                break;
        }
    }

    public void setTitleImageSize(int titleImageSize) {
        this.titleImageSize = titleImageSize;
    }

    private long getWordDelay(int index) {
        return (long) (index * 30 * lineSpacingFactor + 100);
    }

    private long getAnimationDuration() {
        return 600;
    }
}

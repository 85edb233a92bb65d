/*
 * Text span that draws and measures with a given typeface at a fixed text size. When the
 * surrounding text asked for bold or italic and the new typeface lacks it, the style is faked.
 */
package com.vk.quiz.helpers;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;
    private final int textSize;

    public CustomTypefaceSpan(String family, Typeface type, int textSize) {
        super(family);
        typeface = type;
        this.textSize = textSize;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyStyle(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyStyle(paint, typeface);
    }

    /**
     * Runs for both drawing and measuring, so the size and typeface used for layout match what is
     * drawn.
     */
    private void applyStyle(Paint paint, Typeface tf) {
        paint.setTextSize(textSize);
        Typeface oldTf = paint.getTypeface();
        int oldStyle = oldTf != null ? oldTf.getStyle() : 0;
        // fake keeps the style bits the old paint had that tf lacks. With old BOLD_ITALIC and tf
        // ITALIC, fake is BOLD, so only fake bold is turned on.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}

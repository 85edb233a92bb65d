/*
 * An AppCompatTextView that picks one of four typefaces from an integer style attribute read from
 * XML. It adds helpers for text size in dip, uniform scale and right padding as a float.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Keep;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.vk.quiz.Ids;
import com.vk.quiz.Live;

public class CleverTextView extends AppCompatTextView {
    /**
     * Expected 0 to 3; stays 0 (regular) without attrs, and any other value leaves the typeface
     * the superclass set.
     */
    private int textStyle;

    public CleverTextView(final Context context) {
        this(context, null);
    }

    public CleverTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CleverTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            TypedArray a = getContext().
                    obtainStyledAttributes(attrs, Ids.Styleable.CleverTextView, 0, 0);
            try {
                // Index 0 of the styleable array; a missing attribute yields the default 0.
                textStyle = a.getInt(0, 0);
            } finally {
                // Recycled in finally so the TypedArray is returned even if reading throws.
                a.recycle();
            }
        }
        switch (textStyle) {
            case 0:
                setTypeface(Live.getTypeface(Live.FontType.TYPE_REGULAR));
                break;
            case 1:
                setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));
                break;
            case 2:
                setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
                break;
            case 3:
                setTypeface(Live.getTypeface(Live.FontType.TYPE_EXTRABOLD));
                break;
        }
    }

    /**
     * This int overload takes dip, unlike TextView.setTextSize(float), which uses sp.
     */
    public void setTextSize(int size) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setScale(float scale) {
        super.setScaleX(scale);
        super.setScaleY(scale);
    }

    /**
     * Returns only the X scale; setScale keeps X and Y equal, so this holds as long as scale is
     * set only through setScale.
     */
    public float getScale() {
        return super.getScaleX();
    }

    @Keep
    public void setPaddingRight(float padding) {
        setPadding(getPaddingLeft(), getPaddingTop(), (int) padding, getPaddingBottom());
    }
}

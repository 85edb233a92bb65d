/*
 * Bold text view styled as a button whose background comes from its Fill. readAttributes reads XML
 * attributes, or uses defaults when there are none, applies typeface, size, caps and padding, and
 * then loadDrawables picks the fill drawable and, for a checkable button, stacks a selected stroke
 * under it. updateBackground shows either the plain fill or the layered pair, and in checkable
 * mode it crossfades the two layers whenever checked changes. setFill and setCheckable reload the
 * drawables and so reapply the stored text color.
 */
package com.vk.quiz.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.vk.quiz.Ids;
import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;

public class CleverButton extends AppCompatTextView {
    /**
     * The XML fill attribute is read as an ordinal into values(), so reordering or inserting
     * constants changes what existing layouts get.
     */
    public enum Fill {
        Transparent,
        Yellow,
        Blue,
        TransparentDark,
        YellowBig,
        WhiteBig,
        TransparentBig,
        TransparentBigDark,
        YellowSquared,
        WhiteSquared;
    }

    Fill fill = Fill.Transparent;
    /**
     * Reapplied by every loadDrawables call, so a color set with setTextColor before setFill or
     * setCheckable is overwritten; set custom colors after setFill.
     */
    int textColor;
    int textSize = 13;
    boolean allCaps = true;
    boolean checkable;
    boolean checked;

    private Drawable backgroundDrawable;
    private Drawable selectedStroke;
    private LayerDrawable checkedBackground;


    private int getDefaultTextColor() {
        // Only the Transparent fill defaults to white; every other fill uses text_primary.
        return fill == Fill.Transparent ? 0xFFFFFFFF : ContextCompat.getColor(getContext(), R.color.text_primary);
    }



    private void loadDrawables() {
        switch (fill) {
            case Transparent:
                // mutate gives this button its own drawable state, so the alpha fades below do not
                // change other users of the same resource.
                backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.transparent_button_stroke).mutate();
                break;
            case Yellow:
                backgroundDrawable =  ContextCompat.getDrawable(getContext(), R.drawable.red_button).mutate();
                break;
            case Blue:
                backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.blue_button).mutate();
                break;
            case TransparentDark:
                backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.transparent_button_stroke_dark).mutate();
                break;
            case YellowBig:
                backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.yellow_button_big).mutate();
                break;
            case WhiteBig:
                backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.white_button_big).mutate();
                break;
            case TransparentBig:
                backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.transparent_button_stroke_big).mutate();
                break;
            case TransparentBigDark:
                backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.transparent_button_stroke_dark_big).mutate();
                break;
            case YellowSquared:
                backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.yellow_button_squared).mutate();
                break;
            case WhiteSquared:
                backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.white_button_squared).mutate();
                break;
            default:
                break;
        }

        if (checkable) {
            selectedStroke = ContextCompat.getDrawable(getContext(), R.drawable.transparent_button_stroke_selected).mutate();
            // Stroke is layer 0 and fill is layer 1; updateBackground relies on this order.
            checkedBackground = new LayerDrawable(new Drawable[] {selectedStroke, backgroundDrawable});
        }
        setTextColor(textColor);
        updateBackground();
    }

    public CleverButton(Context context) {
        this(context, null);
    }

    /**
     * checkable is set before readAttributes so the first loadDrawables already builds the layered
     * background.
     */
    public CleverButton(Context context, boolean checkable) {
        super(context);

        this.checkable = checkable;
        readAttributes(null);
    }

    public CleverButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CleverButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(attrs);

    }


    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, Ids.Styleable.CleverButton, 0, 0);

            try {
                // Styleable indices are 0 caps, 1 fill, 2 text color, 3 text size; an out-of-range
                // fill value throws ArrayIndexOutOfBoundsException. Fill is read before the color
                // so the default color matches the XML fill.
                fill = Fill.values()[a.getInt(1, 0)];
                textColor = a.getColor(2, getDefaultTextColor());
                textSize = a.getInteger(3, 13);
                allCaps = a.getBoolean(0, true);
            } finally {
                a.recycle();
            }
        }
        else
            textColor = getDefaultTextColor();


        setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        setAllCaps(allCaps);
        setGravity(Gravity.CENTER);
        int p = QuizUtils.dpToPx(24);
        setPadding(p, 0, p, 0);




        loadDrawables();
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        loadDrawables();
    }

    public void setChecked(boolean checked) {
        // Returning early on an unchanged state keeps the fade from replaying.
        if (this.checked == checked)
            return;

        this.checked = checked;
        updateBackground();
    }

    public void setFill(Fill fill) {
        this.fill = fill;
        loadDrawables();
    }

    private void animateAlpha(Drawable drawable, int start, int end) {
        if (drawable == null)
            return;

        final Drawable target = drawable;

        // Uses ValueAnimator's default duration, writing each frame's alpha straight into the
        // layer drawable.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                target.setAlpha((Integer) animation.getAnimatedValue());
            }
        });
        valueAnimator.start();
    }

    private void updateBackground() {
        // This also runs from loadDrawables, so an unchecked button fades its fill in from 0
        // whenever its drawables are loaded.
        if (checkable) {
            setBackground(checkedBackground);

            Drawable strokeLayer = checkedBackground.getDrawable(0);
            Drawable fillLayer = checkedBackground.getDrawable(1);
            // Checked: stroke fades in and fill fades out; unchecked does the reverse.
            if (checked) {
                animateAlpha(strokeLayer, 0, 255);
                animateAlpha(fillLayer, 255, 0);
            }
            else {
                animateAlpha(strokeLayer, 255, 0);
                animateAlpha(fillLayer, 0, 255);
            }
        }
        else
            setBackground(backgroundDrawable);
    }


}

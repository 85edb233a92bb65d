/*
 * A CleverButton variant that, after each superclass constructor, turns off all caps and sets the
 * primary text color, the bold typeface and the progress-button background.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.vk.quiz.Live;
import com.vk.quiz.R;

public class CleverYellowButton extends CleverButton {
    public CleverYellowButton(Context context) {
        super(context);
        loadDrawables();
    }

    public CleverYellowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDrawables();
    }

    public CleverYellowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadDrawables();
    }

    /**
     * Runs after the superclass constructor, so these values replace whatever it set.
     */
    private void loadDrawables() {
        setAllCaps(false);
        setTextColor(ContextCompat.getColor(getContext(), R.color.text_primary));
        setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
        setBackgroundResource(R.drawable.bg_button_progress);
    }
}

/*
 * Builds in code a vertical column: a locate animation, a bold title, a dimmer description and a
 * full-width allow button. The view does not act on the button itself. setOnClickButtonListener
 * hands the click to the owner, and BumpFragment uses it to request location permission.
 */
package com.vk.quiz.fragments.bump2;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverButton;
import com.vk.quiz.widgets.CleverTextView;
import com.vk.quiz.widgets.LottieView;

public class LocationPromptView extends LinearLayout {

    /**
     * Computed once when the class loads and shared by the title, description and button, so their
     * side edges line up.
     */
    private static final int SIDE_PADDING = QuizUtils.dpToPx(24);
    CleverButton allowButton;

    public LocationPromptView(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setPadding(0, QuizUtils.dpToPx(22), 0, 0);

        LottieView animationView = new LottieView(context);
        animationView.setAnimation(R.raw.locate);
        addView(animationView, new LayoutParams(-1, QuizUtils.getDimensionPixels(R.dimen.bump_location_animation)));

        CleverTextView title = new CleverTextView(context);
        title.setText(R.string.allow_access_location);
        title.setTextColor(Color.WHITE);
        // The unit is pixels because getDimensionPixels already converted the dimension; the
        // one-argument setTextSize would read the number as sp.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, QuizUtils.getDimensionPixels(R.dimen.bump_top_title_size));
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
        addView(title, new LayoutParams(-1, -2));
        title.setPadding(SIDE_PADDING, QuizUtils.dpToPx(32), SIDE_PADDING, 0);

        CleverTextView desc = new CleverTextView(context);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, QuizUtils.getDimensionPixels(R.dimen.bump_top_desc_size));
        desc.setTextColor(Color.WHITE);
        desc.setGravity(Gravity.CENTER);
        desc.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));
        // 0.8 alpha makes the description dimmer than the title.
        desc.setAlpha(0.8f);
        desc.setPadding(SIDE_PADDING, QuizUtils.dpToPx(4), SIDE_PADDING, 0);
        desc.setText(R.string.location_bump_promo_desc);
        addView(desc, new LayoutParams(-1, -2));

        allowButton = new CleverButton(context);
        allowButton.setText(R.string.allow_permission);
        // This one-argument form takes sp, unlike the pixel sizes used for the title and
        // description.
        allowButton.setTextSize(19);
        allowButton.setGravity(Gravity.CENTER);
        allowButton.setPadding(0, QuizUtils.dpToPx(10), 0, QuizUtils.dpToPx(10));
        // Shows the label in its own casing rather than in capitals.
        allowButton.setAllCaps(false);
        allowButton.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
        allowButton.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        allowButton.setBackgroundResource(R.drawable.bg_button_progress);

        LayoutParams params = new LayoutParams(-1, -2);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(SIDE_PADDING, QuizUtils.dpToPx(24), SIDE_PADDING, 0);
        addView(allowButton, params);
    }

    /**
     * Replaces any earlier listener, since a view keeps only one click listener; until this is
     * called, tapping the button does nothing here.
     */
    public void setOnClickButtonListener(OnClickListener listener) {
        allowButton.setOnClickListener(listener);
    }
}

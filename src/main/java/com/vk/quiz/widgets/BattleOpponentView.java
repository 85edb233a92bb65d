/*
 * Builds, in code, an opponent tile: a vertical, centered column with 8dp padding that holds a
 * 48dp circular CleverImage above a one-line CleverTextView caption. Both constructors run the
 * same setup, and the two views sit in package-visible fields for callers to fill.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.vk.quiz.helpers.QuizUtils;

public class BattleOpponentView extends LinearLayout {
    CleverImage avatar;
    CleverTextView title;

    public BattleOpponentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public BattleOpponentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }


    private void initLayout() {
        setGravity(Gravity.CENTER);
        setOrientation(VERTICAL);
        int p = QuizUtils.dpToPx(8);
        setPadding(p, p, p, p);

        avatar = new CleverImage(getContext());
        int s = QuizUtils.dpToPx(48);

        avatar.applyCircleStyle();

        LinearLayout.LayoutParams params = new LayoutParams(s, s);
        params.setMargins(0, 0, 0, QuizUtils.dpToPx(6));


        addView(avatar, params);



        title = new CleverTextView(getContext());
        title.setTextSize(14);
        // ARGB value: white with alpha 0xAA, so the caption is partly transparent.
        title.setTextColor(0xAAFFFFFF);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);



        addView(title);
    }
}

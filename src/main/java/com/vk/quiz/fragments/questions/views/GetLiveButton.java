/*
 * Builds a static "get a life" button entirely in code. A 40 dp heart icon on a yellow background
 * sits centred, with a 16 dp white circular plus badge layered over its corner. There is no
 * behaviour beyond this layout; click handling is left to whoever uses the view.
 */
package com.vk.quiz.fragments.questions.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;

public class GetLiveButton extends FrameLayout {

    public GetLiveButton(Context context) {
        this(context, null);
    }

    public GetLiveButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GetLiveButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    private void setupViews() {

        ImageView heartIcon = new ImageView(getContext());
        heartIcon.setImageResource(R.drawable.ic_heart_red_18_15);
        heartIcon.setBackgroundResource(R.drawable.yellow_button_big);
        heartIcon.setScaleType(ImageView.ScaleType.CENTER);
        LayoutParams containerProto = new LayoutParams(QuizUtils.dpToPx(40), QuizUtils.dpToPx(40));
        containerProto.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        addView(heartIcon, containerProto);

        ImageView plusIcon = new ImageView(getContext());
        plusIcon.setBackgroundResource(R.drawable.circle_white);
        plusIcon.setImageResource(R.drawable.ic_add_black_16dp);
        plusIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutParams plusProto = new LayoutParams(QuizUtils.dpToPx(16), QuizUtils.dpToPx(16));
        // With only END set, the badge sits at the top end corner, since FrameLayout defaults to
        // top vertical gravity, and overlaps the heart's edge.
        plusProto.gravity = Gravity.END;
        addView(plusIcon, plusProto);

        // The 2 dp padding keeps the plus glyph inside the white circle; CENTER_INSIDE only scales
        // the image down if it does not fit.
        int pad = QuizUtils.dpToPx(2);
        plusIcon.setPadding(pad, pad, pad, pad);
    }

}

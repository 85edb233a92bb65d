/*
 * Shows a static card with a fixed height; tapping anywhere on it opens the bump screen, and it
 * takes no data, so setData and update() do nothing.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.vk.quiz.R;
import com.vk.quiz.fragments.bump.BumpFragment;
import com.vk.quiz.fragments.quizmain.QuizItem;
import com.vk.quiz.helpers.QuizUtils;

public class BumpView extends BaseItemView{

    public BumpView(Context context, LayoutInflater inflater) {
        super(context);
        inflater.inflate(R.layout.quiz_main_bump_view, this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BumpFragment.show();
            }
        });
    }

    @Override
    public void setData(QuizItem quizItem) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width keeps the parent's size but is made exact; the height is always 114 dp,
        // whatever the content or the parent's spec.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(QuizUtils.dpToPx(114), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void update() {

    }
}

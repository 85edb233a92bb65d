/*
 * Shows a static community card with no data; tapping anywhere opens the community page in the VK
 * app.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.fragments.quizmain.QuizItem;
import com.vk.quiz.helpers.QuizUtils;

public class CommunityView extends BaseItemView implements View.OnClickListener {
    public CommunityView(Context context, LayoutInflater inflater) {
        super(context);
        View root = inflater.inflate(R.layout.quiz_main_community_view, this);

        root.setOnClickListener(this);
    }

    @Override
    public void setData(QuizItem quizItem) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void update() {
    }

    @Override
    public void onClick(View v) {
        // The page opens after the system's medium animation duration rather than immediately,
        // using the context that is current when the delayed task runs.
        Live.postDelayed(new Runnable() {
            @Override
            public void run() {
                QuizUtils.openInVkApp(getContext(), "https://social.example/quizgroup");
            }
        }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }
}

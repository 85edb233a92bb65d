/*
 * Static footer row below the leaderboard. It only inflates its layout; setData and update do
 * nothing, so the row shows the same content whatever item it is bound to.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.content.Context;
import android.view.LayoutInflater;

import com.vk.quiz.R;
import com.vk.quiz.fragments.quizmain.QuizItem;

public class LeaderboardFooterView extends BaseItemView {

    public LeaderboardFooterView(Context context, LayoutInflater inflater) {
        super(context);

        inflater.inflate(R.layout.quiz_main_leaderboard_footer, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void update() {
    }

    @Override
    public void setData(QuizItem item) {
    }

}

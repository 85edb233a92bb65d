/*
 * Leaderboard header with two range buttons: week (1) and all time (2). A tap stores the range,
 * swaps the button backgrounds and asks the QuizMainFragment passed in setData to select the
 * matching tab.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.fragments.quizmain.QuizItem;
import com.vk.quiz.fragments.quizmain.QuizMainFragment;

/**
 * The highlight changes only in response to clicks; the constructor doesn't call
 * updateRangeButtons.
 */
public class LeaderboardHeaderView extends BaseItemView implements View.OnClickListener {
    private final TextView weekButton;
    private final TextView allButton;
    // 1 - week, 2 - all time
    private int selectedRange = 1;
    /**
     * Set by setData; until then a tap only changes the button backgrounds.
     */
    private QuizMainFragment rangeListener;

    public LeaderboardHeaderView(Context context, LayoutInflater inflater) {
        super(context);

        inflater.inflate(R.layout.quiz_main_leaderboard_header, this);

        weekButton = (TextView) findViewById(R.id.leaderboard_from_week);
        allButton = (TextView) findViewById(R.id.leaderboard_from_all);

        weekButton.setOnClickListener(this);
        allButton.setOnClickListener(this);
    }

    /**
     * Exactly one button gets the active background and the other gets the stroke, then the
     * fragment is told the range number.
     */
    private void updateRangeButtons() {
        switch (selectedRange) {
            case 1:
                weekButton.setBackgroundResource(R.drawable.transparent_button_active);
                allButton.setBackgroundResource(R.drawable.transparent_button_stroke);
                break;
            case 2:
                allButton.setBackgroundResource(R.drawable.transparent_button_active);
                weekButton.setBackgroundResource(R.drawable.transparent_button_stroke);
                break;
        }

        // The same range number is passed to selectTab, so tab indices must follow the 1 = week, 2
        // = all time mapping.
        if (rangeListener != null) {
            rangeListener.selectTab(selectedRange);
        }
    }

    @Override
    public void setData(QuizItem item) {
        // The first payload element must be the QuizMainFragment, or the cast fails.
        rangeListener = (QuizMainFragment) item.getData()[0];
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void update() {
    }

    @Override
    public void onClick(View view) {
        // A tap selects that button's range even if it is already selected, so selectTab is called
        // again.
        switch (view.getId()) {
            case R.id.leaderboard_from_week:
                selectedRange = 1;
                updateRangeButtons();
                break;
            case R.id.leaderboard_from_all:
                selectedRange = 2;
                updateRangeButtons();
                break;
        }
    }
}

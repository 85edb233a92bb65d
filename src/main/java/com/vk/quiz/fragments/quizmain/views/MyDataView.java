/*
 * Shows the current player's avatar, full name and leaderboard rating from a QuizGameInfoModel,
 * with a button that opens the invite-user screen. setData stores the model, and update() writes
 * it to the views.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.fragments.quizmain.QuizItem;
import com.vk.quiz.api.SceneService;
import com.vk.quiz.widgets.CleverButton;
import com.vk.quiz.widgets.CleverImage;

import models.QuizGameInfoModel;
import ui.battle.invite.InviteUserFragment;

/**
 * Needs a model from setData before update() draws anything.
 */
public class MyDataView extends BaseItemView implements View.OnClickListener {
    TextView nameText;
    TextView ratingText;
    CleverButton gameButton;
    CleverImage avatarImage;

    SceneService gameManager = SceneService.getInstance();

    QuizGameInfoModel gameInfo;

    public MyDataView(Context context, LayoutInflater inflater) {
        super(context);

        inflater.inflate(R.layout.quiz_main_my_data, this);

        avatarImage = (CleverImage) findViewById(R.id.avatar);
        nameText = (TextView) findViewById(R.id.my_name);
        ratingText = (TextView) findViewById(R.id.rating);
        gameButton = (CleverButton) findViewById(R.id.game_button);
        gameButton.setOnClickListener(this);

        avatarImage.applyCircleStyle();
    }

    @Override
    public void setData(QuizItem item) {
        // Only the first payload element is used.
        gameInfo = ((QuizGameInfoModel) item.getData()[0]);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void update() {
        if (gameInfo != null) {
            // The avatar is loaded on every update, whether or not the name is set.
            avatarImage.loadAvatar(gameInfo.getPhoto200());

            // The name is set only when the first name is non-empty, so an empty name leaves the
            // previous text in place.
            if (!TextUtils.isEmpty(gameInfo.getFirstName())) {
                nameText.setText(gameInfo.getFirstName() + " " + gameInfo.getLastName());
            }


            // A rating of 0 means not yet rated. Any other value has "%" appended before
            // formatting, so a rating of 15 becomes "15%" in the leaderboard text.
            ratingText.setText((gameInfo.getRating() == 0) ?
                    getContext().getString(R.string.not_in_rating_yet)
                    : String.format(getContext().getString(R.string.x_in_leaderboard), gameInfo.getRating() + "%")
            );
        }
    }

    @Override
    public void onClick(View view) {
        // Only the game button is given this listener in the constructor.
        switch (view.getId()) {
            case R.id.game_button:
                InviteUserFragment.open();
                break;
            case R.id.strike_progress_view:
                if (listener != null) {
                    listener.onItemAction(getViewType(), "open_strike_progress", null);
                }
                break;
        }
    }

}

/*
 * One leaderboard row showing rank, first name, score in roubles and a round 32 dp avatar. setData
 * takes the user and rank from the item payload, and update() writes them to the views.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.fragments.quizmain.QuizItem;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverImage;

import java.text.NumberFormat;
import java.util.Locale;

import models.UserModel;

/**
 * Draws nothing until setData has supplied a user.
 */
public class LeaderboardItemView extends BaseItemView {
    TextView rankText;
    TextView nameText;
    TextView scoreText;
    CleverImage avatarImage;

    int rank;
    UserModel user;

    /**
     * Used for both the width and height of the avatar resize, so the image is decoded at the
     * displayed size.
     */
    int avatarSize = QuizUtils.dpToPx(32);

    public LeaderboardItemView(Context context, LayoutInflater inflater) {
        super(context);

        inflater.inflate(R.layout.quiz_main_leaderboard_item, this);

        rankText = (TextView) findViewById(R.id.index);
        nameText = (TextView) findViewById(R.id.text);
        scoreText = (TextView) findViewById(R.id.score);
        avatarImage = (CleverImage) findViewById(R.id.avatar);

        avatarImage.applyCircleStyle();
        avatarImage.setResizeSize(avatarSize, avatarSize);
    }

    @Override
    public void setData(QuizItem item) {
        // The payload must hold the user at index 0 and a boxed integer rank at index 1; casting a
        // null rank fails on unboxing.
        user = (UserModel) item.getData()[0];
        rank = (int) item.getData()[1];
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void update() {
        if (user != null) {
            rankText.setText(String.valueOf(rank));
            nameText.setText(user.getFirstName());
            // Uses the default locale's grouping, so 12345 shows as "12,345 ₽" in an English
            // locale.
            scoreText.setText(NumberFormat.getIntegerInstance(Locale.getDefault()).format(user.getValue()) + " ₽");

            // The avatar is loaded only for a non-null, non-empty URL; otherwise no load call is
            // made.
            if (user.getPhotoBig() != null && user.getPhotoBig().length() > 0)
                avatarImage.loadImage(user.getPhotoBig());
        }
    }
}

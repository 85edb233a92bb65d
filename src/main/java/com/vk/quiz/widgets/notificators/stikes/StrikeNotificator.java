package com.vk.quiz.widgets.notificators.stikes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.quiz.Live;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.notificators.BaseNotificator;

import models.DailyRewardModel;

/**
 * Bottom banner for today's daily-strike reward: its icon (when the reward has one), its title and
 * its full text. A tap goes to the listener given to show.
 */
public class StrikeNotificator extends BaseNotificator {

    protected final LinearLayout textLayout;
    protected final CleverImage iconView;

    public StrikeNotificator(Context context) {
        super(context);
        int padding = QuizUtils.dpToPx(16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(QuizUtils.dpToPx(12));
        layout.setBackground(background);

        int iconSize = QuizUtils.dpToPx(48);
        iconView = new CleverImage(context);
        iconView.setVisibility(View.GONE);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.rightMargin = padding;
        layout.addView(iconView, iconParams);

        textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(textLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        view = layout;
    }

    public void show(DailyRewardModel reward, View.OnClickListener listener) {
        showIcon(reward);
        addText(reward.getTitle(), Live.FontType.TYPE_BOLD, 16);
        addText(reward.getDescription(), Live.FontType.TYPE_REGULAR, 14);
        view.setOnClickListener(listener);
        show();
    }

    protected void showIcon(DailyRewardModel reward) {
        if (!TextUtils.isEmpty(reward.getIconURL())) {
            iconView.loadImage(reward.getIconURL());
            iconView.setVisibility(View.VISIBLE);
        }
    }

    // Empty texts add no line.
    protected void addText(String text, Live.FontType font, int sizeSp) {
        if (TextUtils.isEmpty(text)) return;
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(sizeSp);
        textView.setTypeface(Live.getTypeface(font));
        textLayout.addView(textView);
    }

    @Override
    protected void onShown() {
    }
}

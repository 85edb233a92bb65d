package com.vk.quiz.widgets.notificators.stikes;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vk.quiz.R;

import models.DailyRewardModel;

/**
 * The strike banner used when today's reward has no icon: today's title and text, then tomorrow's
 * reward with tomorrow's icon.
 */
public class StrikeNotificatorWithTomorrow extends StrikeNotificator {

    private final TextView tomorrowView;

    public StrikeNotificatorWithTomorrow(Context context) {
        super(context);
        tomorrowView = (TextView) view.findViewById(R.id.tomorrow);
    }

    public void show(DailyRewardModel today, DailyRewardModel tomorrow, View.OnClickListener listener) {
        showIcon(tomorrow);
        showText(titleView, today.getTitle());
        showText(textView, today.getDescription());
        showText(tomorrowView, tomorrow.getTitle());
        view.setOnClickListener(listener);
        show();
    }
}
